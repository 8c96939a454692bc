/*
 * Models one map offered for download, built from Cursor rows and holding per-language names,
 * download sizes, wiki article ids and wiki sizes. The constructor reads every adjacent row for
 * one map id to gather its bounding boxes. It then steps back one row so the caller's own
 * iteration resumes at the next map. Localized getters pick the field that matches the current UI
 * language. Download URIs are built by appending file names to configured base URIs, and writes
 * through the persistence layer are refused.
 */
package com.elbedor.android.lib.maps.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.AvailableMapsContract;

import java.util.ArrayList;
import java.util.Objects;

public class AvailableMap extends Map {

    /**
     * Nullable: stays null when column 7 is null, so callers must handle a map with no state.
     */
    private Integer stateId;
    private int categoryId;
    /**
     * Read from column 9 and returned by getCountryNameLocalized instead of the inherited value;
     * null when the column is null.
     */
    private String primaryCountryNameLocalized;

    /**
     * Per-language map download sizes in bytes, read from columns 10 to 14 without a null check;
     * getDownloadSizeLocalized picks one.
     */
    private long downloadSizeEn;
    private long downloadSizeDe;
    private long downloadSizeFr;
    private long downloadSizeEs;
    private long downloadSizeIt;

    /**
     * Per-language wiki article ids, each left null when its column is null.
     */
    private Integer wikiArticleEn;
    private Integer wikiArticleDe;
    private Integer wikiArticleFr;
    private Integer wikiArticleEs;
    private Integer wikiArticleIt;

    /**
     * Boxed so a null column stays distinct from a real size; getWikiDownloadSizeLocalized turns
     * null into 0.
     */
    private Long wikiDownloadSizeEn;
    private Long wikiDownloadSizeDe;
    private Long wikiDownloadSizeFr;
    private Long wikiDownloadSizeEs;
    private Long wikiDownloadSizeIt;

    private Shape shape;

    /**
     * Expects the cursor on the first row of a map, with all rows of that map adjacent. Columns 6,
     * 15, 21 and 27 are not read here. The loop below compares id with column 0 of each following
     * row.
     */
    public AvailableMap(Cursor cursor){
        super(cursor, 0, -1, -1, -1);

        if(!cursor.isNull(1)) nameEn = cursor.getString(1);
        if(!cursor.isNull(2)) nameDe = cursor.getString(2);
        if(!cursor.isNull(3)) nameFr = cursor.getString(3);
        if(!cursor.isNull(4)) nameEs = cursor.getString(4);
        if(!cursor.isNull(5)) nameIt = cursor.getString(5);

        if(!cursor.isNull(7)) stateId = cursor.getInt(7);

        categoryId = cursor.getInt(8);

        if(!cursor.isNull(9)) primaryCountryNameLocalized = cursor.getString(9);

        downloadSizeEn = cursor.getLong(10);
        downloadSizeDe = cursor.getLong(11);
        downloadSizeFr = cursor.getLong(12);
        downloadSizeEs = cursor.getLong(13);
        downloadSizeIt = cursor.getLong(14);

        if(!cursor.isNull(16)) wikiArticleEn = cursor.getInt(16);
        if(!cursor.isNull(17)) wikiArticleDe = cursor.getInt(17);
        if(!cursor.isNull(18)) wikiArticleFr = cursor.getInt(18);
        if(!cursor.isNull(19)) wikiArticleEs = cursor.getInt(19);
        if(!cursor.isNull(20)) wikiArticleIt = cursor.getInt(20);

        if(!cursor.isNull(22)) wikiDownloadSizeEn = cursor.getLong(22);
        if(!cursor.isNull(23)) wikiDownloadSizeDe = cursor.getLong(23);
        if(!cursor.isNull(24)) wikiDownloadSizeFr = cursor.getLong(24);
        if(!cursor.isNull(25)) wikiDownloadSizeEs = cursor.getLong(25);
        if(!cursor.isNull(26)) wikiDownloadSizeIt = cursor.getLong(26);

        // Built only when column 28 holds a blob; otherwise getShape returns null.
        if(!cursor.isNull(28)) shape = new Shape(id, cursor.getBlob(28));

        // consecutive rows with the same map id carry one bounding box each
        boundingBoxes = new ArrayList<>();
        // Runs once for the current row, then continues while the next row has the same id. A row
        // with null in column 29 adds no box, so a map whose only row lacks a box ends with an
        // empty list. Example: rows with ids 5, 5, 5, 7, starting at the first 5, add three boxes
        // and stop on the 7.
        do {
            if(!cursor.isNull(29))
                boundingBoxes.add(new MapBoundingBox(cursor, -1, 29, 30, 31, 32, 33, -1, -1));
        } while(cursor.moveToNext() && id == cursor.getInt(0));
        // Steps back from the row that ended the loop (the 7 above, or past the end) onto this
        // map's last row, so the caller's next moveToNext lands on the following map instead of
        // skipping it.
        cursor.moveToPrevious();
    }

    public Integer getStateId() {
        return stateId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    @Override
    public String getCountryNameLocalized() {
        return primaryCountryNameLocalized;
    }

    /**
     * Appends the file name as one path segment to the map download base URI; the tiles and
     * stations URIs below follow the same pattern.
     */
    public Uri getUlmdbDownloadUri(){
        return ElbedorBuildConfig.getMapDownloadBaseUri().buildUpon().appendPath(getUlmdbFilename()).build();
    }

    public Uri getTilesDownloadUri(){
        return ElbedorBuildConfig.getMapDownloadBaseUri().buildUpon().appendPath(getTilesFilename()).build();
    }

    public Uri getStationsDownloadUri(){
        return ElbedorBuildConfig.getMapDownloadBaseUri().buildUpon().appendPath(getStationsFilename()).build();
    }

    /**
     * Inserts the current UI language as an extra segment before the file name, giving
     * base/de/<index file> when the UI language is de.
     */
    public Uri getAlgoliaIndexDownloadUriLocalized(){
        return ElbedorBuildConfig.getMapDownloadBaseUri().buildUpon()
                .appendPath(DeviceHelper.getCurrentLanguage().getUiLang()).appendPath(getAlgoliaIndexFilename()).build();
    }

    /**
     * Uses the separate wiki base URI rather than the map download base URI.
     */
    public Uri getWikiDownloadUriLocalized(){
        return ElbedorBuildConfig.getWikiDownloadBaseUri().buildUpon().appendPath(getWikiFileNameLocalized()).build();
    }

    private long getDownloadSizeEn() {
        return downloadSizeEn;
    }

    private long getDownloadSizeDe() {
        return downloadSizeDe;
    }

    private long getDownloadSizeFr() {
        return downloadSizeFr;
    }

    private long getDownloadSizeEs() {
        return downloadSizeEs;
    }

    private long getDownloadSizeIt() {
        return downloadSizeIt;
    }

    /**
     * Returns the size for the current UI language; any language outside the five handled returns
     * 0 rather than falling back to English.
     */
    public long getDownloadSizeLocalized(){
        switch (DeviceHelper.getCurrentLanguage().getUiLang()){
            case "en":
                return getDownloadSizeEn();
            case "de":
                return getDownloadSizeDe();
            case "fr":
                return getDownloadSizeFr();
            case "es":
                return getDownloadSizeEs();
            case "it":
                return getDownloadSizeIt();
            default:
                return 0;
        }
    }

    Integer getWikiArticleEn() {
        return wikiArticleEn;
    }

    Integer getWikiArticleDe() {
        return wikiArticleDe;
    }

    Integer getWikiArticleFr() {
        return wikiArticleFr;
    }

    Integer getWikiArticleEs() {
        return wikiArticleEs;
    }

    Integer getWikiArticleIt() {
        return wikiArticleIt;
    }

    /**
     * Returns null both for an unsupported UI language and when the matching article column was
     * null.
     */
    public Integer getWikiArticleLocalized(){
        switch (DeviceHelper.getCurrentLanguage().getUiLang()){
            case "en":
                return getWikiArticleEn();
            case "de":
                return getWikiArticleDe();
            case "fr":
                return getWikiArticleFr();
            case "es":
                return getWikiArticleEs();
            case "it":
                return getWikiArticleIt();
            default:
                return null;
        }
    }

    private Long getWikiDownloadSizeEn() {
        return wikiDownloadSizeEn;
    }

    private Long getWikiDownloadSizeDe() {
        return wikiDownloadSizeDe;
    }

    private Long getWikiDownloadSizeFr() {
        return wikiDownloadSizeFr;
    }

    private Long getWikiDownloadSizeEs() {
        return wikiDownloadSizeEs;
    }

    private Long getWikiDownloadSizeIt() {
        return wikiDownloadSizeIt;
    }

    /**
     * Folds an unsupported language and a null size into 0, so callers get a plain long they can
     * add to the map size.
     */
    public long getWikiDownloadSizeLocalized(){
        Long size = null;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()){
            case "en":
                size = getWikiDownloadSizeEn();
                break;
            case "de":
                size = getWikiDownloadSizeDe();
                break;
            case "fr":
                size = getWikiDownloadSizeFr();
                break;
            case "es":
                size = getWikiDownloadSizeEs();
                break;
            case "it":
                size = getWikiDownloadSizeIt();
                break;
        }
        return size != null ? size : 0;
    }

    @Override
    public Shape getShape() {
        return shape;
    }

    /**
     * Available maps are read-only here: setting an item URI or building ContentValues throws, and
     * the deletion mode reported is NOT.
     */
    @Override
    protected void setItemContentUri(Uri itemContentUri) {
        throw new RuntimeException("This Map is not persistable");
    }

    @Override
    public Uri getItemContentUri() {
        // The item URI is derived from the map id through the contract rather than stored.
        return AvailableMapsContract.AvailableMaps.buildUri(id);
    }

    @Override
    public Uri getContentUri() {
        return AvailableMapsContract.AvailableMaps.getContentUri();
    }

    @Override
    protected Persistable.DeletionMode getDeletionMode() {
        return Persistable.DeletionMode.NOT;
    }

    @Override
    protected ContentValues toContentValues() {
        throw new RuntimeException("This Map is not persistable");
    }

    /**
     * Captures the localized map and wiki sizes at call time, so a later UI language change does
     * not alter a helper that already exists.
     */
    public AvailableMapSizeHelper getSizeHelper(){
        return new AvailableMapSizeHelper(getDownloadSizeLocalized(), getWikiDownloadSizeLocalized());
    }

    public static class AvailableMapSizeHelper {

        private long mapSizeByte;
        private long wikiSizeByte;

        public AvailableMapSizeHelper(long mapSizeByte, long wikiSizeByte) {
            this.mapSizeByte = mapSizeByte;
            this.wikiSizeByte = wikiSizeByte;
        }

        public long getMapSizeByte() {
            return mapSizeByte;
        }

        public long getWikiSizeByte() {
            return wikiSizeByte;
        }

        /**
         * Example: 120000000 map bytes plus 30000000 wiki bytes give 150000000; with an
         * unsupported language both parts are 0.
         */
        public long getTotalSizeByte(){
            return mapSizeByte + wikiSizeByte;
        }

        public String getMapSizeMB(){
            return StringHelper.formatFileSize(mapSizeByte);
        }

        /**
         * Formats the same sum as getTotalSizeByte through StringHelper.formatFileSize.
         */
        public String getTotalSizeMB(){
            return StringHelper.formatFileSize(mapSizeByte + wikiSizeByte);
        }
    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    /**
     * Compares id, category, names, state id, download sizes and wiki fields. Shape, bounding
     * boxes and the localized country name take no part. nameEn is dereferenced directly, so it
     * must be non-null on this object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AvailableMap that = (AvailableMap) o;

        if (id != that.id) return false;
        if (categoryId != that.categoryId) return false;
        if (Float.compare(that.downloadSizeEn, downloadSizeEn) != 0) return false;
        if (Float.compare(that.downloadSizeDe, downloadSizeDe) != 0) return false;
        if (Float.compare(that.downloadSizeFr, downloadSizeFr) != 0) return false;
        if (Float.compare(that.downloadSizeEs, downloadSizeEs) != 0) return false;
        if (Float.compare(that.downloadSizeIt, downloadSizeIt) != 0) return false;
        if (!nameEn.equals(that.nameEn)) return false;
        if (!Objects.equals(nameDe, that.nameDe)) return false;
        if (!Objects.equals(nameFr, that.nameFr)) return false;
        if (!Objects.equals(nameIt, that.nameIt)) return false;
        if (!Objects.equals(nameEs, that.nameEs)) return false;
        if (!Objects.equals(stateId, that.stateId)) return false;
        if (!Objects.equals(wikiArticleEn, that.wikiArticleEn)) return false;
        if (!Objects.equals(wikiArticleDe, that.wikiArticleDe)) return false;
        if (!Objects.equals(wikiArticleFr, that.wikiArticleFr)) return false;
        if (!Objects.equals(wikiArticleEs, that.wikiArticleEs)) return false;
        if (!Objects.equals(wikiArticleIt, that.wikiArticleIt)) return false;
        if (!Objects.equals(wikiDownloadSizeEn, that.wikiDownloadSizeEn)) return false;
        if (!Objects.equals(wikiDownloadSizeDe, that.wikiDownloadSizeDe)) return false;
        if (!Objects.equals(wikiDownloadSizeFr, that.wikiDownloadSizeFr)) return false;
        if (!Objects.equals(wikiDownloadSizeEs, that.wikiDownloadSizeEs)) return false;
        return Objects.equals(wikiDownloadSizeIt, that.wikiDownloadSizeIt);
    }

    @Override
    public int hashCode() {
        // Chains the same fields as equals with a multiplier of 31, so equal maps hash alike; null
        // fields contribute 0.
        int result = id;
        result = 31 * result + nameEn.hashCode();
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (stateId != null ? stateId.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + (downloadSizeEn != +0.0f ? Float.floatToIntBits(downloadSizeEn) : 0);
        result = 31 * result + (downloadSizeDe != +0.0f ? Float.floatToIntBits(downloadSizeDe) : 0);
        result = 31 * result + (downloadSizeFr != +0.0f ? Float.floatToIntBits(downloadSizeFr) : 0);
        result = 31 * result + (downloadSizeEs != +0.0f ? Float.floatToIntBits(downloadSizeEs) : 0);
        result = 31 * result + (downloadSizeIt != +0.0f ? Float.floatToIntBits(downloadSizeIt) : 0);
        result = 31 * result + (wikiArticleEn != null ? wikiArticleEn.hashCode() : 0);
        result = 31 * result + (wikiArticleDe != null ? wikiArticleDe.hashCode() : 0);
        result = 31 * result + (wikiArticleFr != null ? wikiArticleFr.hashCode() : 0);
        result = 31 * result + (wikiArticleEs != null ? wikiArticleEs.hashCode() : 0);
        result = 31 * result + (wikiArticleIt != null ? wikiArticleIt.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeEn != null ? wikiDownloadSizeEn.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeDe != null ? wikiDownloadSizeDe.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeFr != null ? wikiDownloadSizeFr.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeEs != null ? wikiDownloadSizeEs.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeIt != null ? wikiDownloadSizeIt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists the same fields that equals compares, leaving out the shape, bounding boxes and
        // localized country name.
        return "AvailableMap{" +
                "id=" + id +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", stateId=" + stateId +
                ", categoryId=" + categoryId +
                ", downloadSizeEn=" + downloadSizeEn +
                ", downloadSizeDe=" + downloadSizeDe +
                ", downloadSizeFr=" + downloadSizeFr +
                ", downloadSizeEs=" + downloadSizeEs +
                ", downloadSizeIt=" + downloadSizeIt +
                ", wikiArticleEn=" + wikiArticleEn +
                ", wikiArticleDe=" + wikiArticleDe +
                ", wikiArticleFr=" + wikiArticleFr +
                ", wikiArticleEs=" + wikiArticleEs +
                ", wikiArticleIt=" + wikiArticleIt +
                ", wikiDownloadSizeEn=" + wikiDownloadSizeEn +
                ", wikiDownloadSizeDe=" + wikiDownloadSizeDe +
                ", wikiDownloadSizeFr=" + wikiDownloadSizeFr +
                ", wikiDownloadSizeEs=" + wikiDownloadSizeEs +
                ", wikiDownloadSizeIt=" + wikiDownloadSizeIt +
                '}';
    }
}
