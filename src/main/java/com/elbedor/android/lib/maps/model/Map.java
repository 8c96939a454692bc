/*
 * Base class for a downloadable map persisted through Persistable. It keeps an int id, names in
 * five languages and a list of bounding boxes, while subclasses supply the precise Shape and the
 * country name. Spatial queries run in two stages: a quick test against the bounding boxes, then,
 * if a box passes and a shape exists, the exact test on that shape. The id also derives the names
 * of the map's data, tiles, stations, index and per-language wiki files.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;
import android.os.Parcel;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.wkb.Box;
import com.elbedor.android.lib.wkb.MultiPolygon;

import java.util.List;
import java.util.Locale;

public abstract class Map extends Persistable {
    protected int id;
    protected String nameEn;
    protected String nameDe;
    protected String nameFr;
    protected String nameIt;
    protected String nameEs;

    /**
     * When this is null, the box-based methods return false or null.
     */
    protected List<MapBoundingBox> boundingBoxes;

    /**
     * Filled lazily by getEnclosingBoundingBox and not reset if boundingBoxes later changes.
     */
    protected BoundingBox enclosingBoundingBox;

    protected Map(Parcel in) {
        super(in);
    }

    protected Map(Cursor c, int idIndex, int nameIndex, int countryIdIndex, int countryIndex) {
        super(c, idIndex, nameIndex, countryIdIndex, countryIndex);
    }

    public abstract Shape getShape();

    public abstract String getCountryNameLocalized();

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. Id 42 gives "42.ulmdb", and the
     * sibling methods give "42_tiles.db", "42_stations.db" and "42.idx".
     */
    public String getUlmdbFilename() {
        return String.format(Locale.US, "%d.ulmdb", id);
    }

    public String getTilesFilename() {
        return String.format(Locale.US, "%d_tiles.db", id);
    }

    public String getStationsFilename() {
        return String.format(Locale.US, "%d_stations.db", id);
    }

    public String getAlgoliaIndexFilename() {
        return String.format(Locale.US, "%d.idx", id);
    }

    /**
     * Inserts the language code as given: id 42 and "de" give "wikipedia_42_de". The localized
     * variants pass the current UI language.
     */
    public String getWikiDirName(String lang) {
        return String.format(Locale.US, "wikipedia_%d_%s", id, lang);
    }

    public String getWikiDirNameLocalized() {
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        return getWikiDirName(lang);
    }

    public String getWikiFileName(String lang) {
        return String.format(Locale.US, "wikipedia_%d_%s.zip", id, lang);
    }

    public String getWikiFileNameLocalized() {
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        return getWikiFileName(lang);
    }

    public int getMapId() {
        return id;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameDe() {
        return nameDe;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameEs() {
        return nameEs;
    }

    public String getNameIt() {
        return nameIt;
    }

    /**
     * Same fallback as in Country: an unlisted UI language, or a null name in that language,
     * returns nameEn.
     */
    public String getNameLocalized() {
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        String res = null;

        switch (lang) {
            case "en":
                res = nameEn;
                break;
            case "de":
                res = nameDe;
                break;
            case "fr":
                res = nameFr;
                break;
            case "es":
                res = nameEs;
                break;
            case "it":
                res = nameIt;
                break;
        }

        if (res == null) {
            res = this.nameEn;
        }
        return res;
    }

    @Override
    public Long getId() {
        return (long) id;
    }

    /**
     * Casts to int, so ids outside the int range are truncated.
     */
    @Override
    protected void setId(long id) {
        this.id = (int) id;
    }

    public List<MapBoundingBox> getBoundingBoxes() {
        return boundingBoxes;
    }

    /**
     * Unions the boxes by copying the first into a Box and calling expand with each later one,
     * then converts the result back to a BoundingBox. An empty list leaves the result null, and
     * null is not cached, so the loop runs again on the next call. A null list returns null
     * without touching the cache.
     */
    public BoundingBox getEnclosingBoundingBox() {
        if (enclosingBoundingBox == null) {
            List<MapBoundingBox> bbs = getBoundingBoxes();
            if (bbs == null) {
                return null;
            }
            BoundingBox bb = null;
            Box bbb = null;
            for (BoundingBox bb0 : bbs) {
                if (bbb == null) {
                    bbb = new Box(bb0.getMinLat(), bb0.getMinLng(), bb0.getMaxLat(), bb0.getMaxLng());
                } else {
                    bbb.expand(bb0.getMinLat(), bb0.getMinLng(), bb0.getMaxLat(), bb0.getMaxLng());
                }
            }
            if (bbb != null) {
                bb = new BoundingBox(bbb.getMinLat(), bbb.getMinLng(), bbb.getMaxLat(), bbb.getMaxLng());
            }
            enclosingBoundingBox = bb;
        }
        return enclosingBoundingBox;
    }

    /**
     * True only when some box covers the point and, if getShape returns a shape, that shape covers
     * it too. With no shape, the box test alone decides. The loop stops at the first box that
     * accepts.
     */
    public boolean covers(GeoPoint gp) {
        List<MapBoundingBox> boundingBoxes = getBoundingBoxes();
        if (boundingBoxes != null) {
            boolean bbAccept = false;
            for (BoundingBox bb : boundingBoxes) {
                if (bb.covers(gp)) {
                    bbAccept = true;
                    break;
                }
            }
            if (bbAccept) {
                Shape s = getShape();
                if (s != null) {
                    return s.covers(gp);
                } else {
                    return bbAccept;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same two-stage test as covers(GeoPoint), but a single box's covers must accept the whole of
     * bb before the shape is asked.
     */
    public boolean covers(BoundingBox bb) {
        List<MapBoundingBox> boundingBoxes = getBoundingBoxes();
        if (boundingBoxes != null) {
            boolean bbAccept = false;
            for (BoundingBox bb0 : boundingBoxes) {
                if (bb0.covers(bb)) {
                    bbAccept = true;
                    break;
                }
            }
            if (bbAccept) {
                Shape s = getShape();
                if (s != null) {
                    return s.covers(bb);
                } else {
                    return bbAccept;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same two stages, using intersection instead of containment for both the box test and the
     * shape test.
     */
    public boolean intersects(BoundingBox bb) {
        List<MapBoundingBox> boundingBoxes = getBoundingBoxes();
        if (boundingBoxes != null) {
            boolean bbAccept = false;
            for (BoundingBox bb0 : boundingBoxes) {
                if (bb0.intersects(bb)) {
                    bbAccept = true;
                    break;
                }
            }
            if (bbAccept) {
                Shape s = getShape();
                if (s != null) {
                    return s.intersects(bb);
                } else {
                    return bbAccept;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when a single map box overlaps bb by more than 20 percent of bb's own area; a bb of
     * area 10 needs one box overlapping by more than 2. Overlaps from different boxes are not
     * added together, the shape is not consulted, and a null list gives false.
     */
    public boolean approximatelyCoincident(BoundingBox bb) {
        List<MapBoundingBox> boundingBoxes = getBoundingBoxes();
        if (boundingBoxes != null) {
            Box bbb = new Box(bb.getMinLat(), bb.getMinLng(), bb.getMaxLat(), bb.getMaxLng());
            double area = bbb.area();
            double metric = area * 0.2;
            for (BoundingBox bb0 : boundingBoxes) {
                if (bb0.intersects(bb)) {
                    double ia = bbb.intersectionArea(bb0.getMinLat(), bb0.getMinLng(), bb0.getMaxLat(), bb0.getMaxLng());
                    if (ia > metric) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the box with the greatest area. Ties keep the earliest, and zero-area boxes are never
     * chosen, so a list of only such boxes gives null. The result is a new BoundingBox, not the
     * list entry.
     */
    public BoundingBox detectLargestBox() {
        List<MapBoundingBox> boundingBoxes = getBoundingBoxes();
        final Box largest;
        if (boundingBoxes != null) {
            double largestArea = 0.0d;
            Box largestBox = null;
            for (BoundingBox bb0 : boundingBoxes) {
                Box bb = new Box(bb0.getMinLat(), bb0.getMinLng(), bb0.getMaxLat(), bb0.getMaxLng());
                final double bbArea = bb.area();
                if (bbArea > largestArea) {
                    largestArea = bbArea;
                    largestBox = bb;
                }
            }
            largest = largestBox;
        } else {
            largest = null;
        }
        if (largest != null) {
            return new BoundingBox(largest.getMinLat(), largest.getMinLng(), largest.getMaxLat(), largest.getMaxLng());
        } else {
            return null;
        }
    }

    /**
     * Divides the area of bb inside the shape's polygons by bb's area, so 3 of 12 gives 0.25.
     * Without a shape or polygon it returns 0, and the bounding boxes are not used.
     */
    public double getCoincidenceRatio(BoundingBox bb) {
        Shape shape = getShape();
        MultiPolygon mp = null;
        if (shape != null) {
            mp = shape.getMultiPolygon();
        }
        if (mp != null) {
            Box bbb = new Box(bb.getMinLat(), bb.getMinLng(), bb.getMaxLat(), bb.getMaxLng());
            final double intersectionArea = mp.intersectionArea(bb.getMinLat(), bb.getMinLng(), bb.getMaxLat(), bb.getMaxLng());
            return intersectionArea / bbb.area();
        } else {
            return 0.0d;
        }
    }

    /**
     * Returns the center of the largest box, so a map with several boxes starts in its biggest
     * one; null when none is found.
     */
    public GeoPoint getStartingLocation() {
        BoundingBox bb = detectLargestBox();
        if (bb != null) {
            return bb.getCenter();
        } else {
            return null;
        }
    }
}
