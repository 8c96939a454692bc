// Stands in for the content databases behind the Elbedor servers (POIs, categories, boundaries, maps, stories, tours): reads the local server's plain-text data and derives the forms each service answers with.
package localserver;

import com.algolia.internal.CompiledIndexWriter;
import com.algolia.search.Serializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The data of data.json. Name arrays ("name", "names", "plural", "country") are in the order of {@link #LANGS}.
 * POIs are kept in the online search's hit form; their hub form, offline index record and wiki article are derived.
 */
final class Data {
    static final String[] LANGS = {"en", "de", "fr", "es", "it"};
    /** hub ids of the POIs of the data start here, in data order */
    static final long FIRST_POI_HUB_ID = 100001;

    final File dir;
    final JsonObject root;
    final Map<String, JsonObject> categories = new LinkedHashMap<>();
    final Map<Integer, JsonObject> boundaries = new HashMap<>();
    final Map<Long, JsonObject> pois = new LinkedHashMap<>();
    final Map<Long, Long> hubIds = new HashMap<>();

    Data(File dir) throws IOException {
        this.dir = dir;
        root = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonObject c : list("categories")) categories.put(c.get("id").getAsString(), c);
        for (JsonObject b : list("boundaries")) boundaries.put(b.get("id").getAsInt(), b);
        long hubId = FIRST_POI_HUB_ID;
        for (JsonObject p : list("pois")) {
            pois.put(p.get("objectID").getAsLong(), p);
            hubIds.put(p.get("objectID").getAsLong(), hubId++);
        }
    }

    List<JsonObject> list(String name) {
        List<JsonObject> l = new ArrayList<>();
        if (root.has(name)) for (JsonElement e : root.getAsJsonArray(name)) l.add(e.getAsJsonObject());
        return l;
    }

    static int langIndex(String lang) {
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i].equals(lang)) return i;
        return 0;
    }

    /** the entry of a name array for the language (English if missing) */
    static String name(JsonObject o, String key, String lang) {
        if (!o.has(key)) return null;
        JsonArray a = o.getAsJsonArray(key);
        int i = langIndex(lang);
        return i < a.size() ? a.get(i).getAsString() : a.get(0).getAsString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** key_lang, else key_en, else key */
    static String localized(JsonObject o, String key, String lang) {
        String s = str(o, key + "_" + lang);
        if (s == null) s = str(o, key + "_en");
        return s != null ? s : str(o, key);
    }

    static float num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsFloat() : 0f;
    }

    static double lat(JsonObject poi) {
        return poi.getAsJsonObject("_geoloc").get("lat").getAsDouble();
    }

    static double lng(JsonObject poi) {
        return poi.getAsJsonObject("_geoloc").get("lng").getAsDouble();
    }

    /** the category and its ancestors */
    List<JsonObject> categoryChain(String id) {
        List<JsonObject> chain = new ArrayList<>();
        for (JsonObject c = categories.get(id); c != null && chain.size() < 10; c = categories.get(str(c, "parent"))) chain.add(c);
        return chain;
    }

    List<String> tags(JsonObject poi) {
        List<String> tags = new ArrayList<>();
        for (JsonElement id : poi.getAsJsonArray("category_ids")) {
            for (JsonObject c : categoryChain(id.getAsString())) if (!tags.contains("c:" + c.get("id").getAsString())) tags.add("c:" + c.get("id").getAsString());
        }
        return tags;
    }

    JsonObject boundary(int id) {
        JsonObject b = boundaries.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("boundary_id", id);
        o.addProperty("name", str(b, "name"));
        for (String lang : LANGS) o.addProperty("name_" + lang, name(b, "names", lang));
        return o;
    }

    /** "Berlin, Germany": the boundaries from the smallest up, in the language */
    String locationDescription(JsonObject poi, String lang) {
        List<String> names = new ArrayList<>();
        JsonArray ids = poi.getAsJsonArray("boundaries");
        for (int i = ids.size() - 1; i >= 0; i--) {
            String n = name(boundaries.get(ids.get(i).getAsInt()), "names", lang);
            if (!names.contains(n)) names.add(n);
        }
        return String.join(", ", names);
    }

    /** the POI as an online search hit (OnlineAlgoliaPlace JSON) */
    JsonObject hit(JsonObject poi) {
        JsonObject h = poi.deepCopy();
        h.remove("objType");
        h.remove("images");
        h.remove("tips");
        h.addProperty("modelVersion", 1);
        h.addProperty("fieldMap", fieldMap(poi));
        h.addProperty("dataSourceMap", 1);
        JsonArray b = new JsonArray();
        for (JsonElement id : poi.getAsJsonArray("boundaries")) b.add(boundary(id.getAsInt()));
        h.add("boundaries", b);
        JsonArray tags = new JsonArray();
        for (String t : tags(poi)) tags.add(t);
        h.add("_tags", tags);
        for (String lang : LANGS) h.addProperty("location_description_" + lang, locationDescription(poi, lang));
        return h;
    }

    /** the POI as the hub's HubPlace JSON */
    JsonObject hubPlace(JsonObject poi) {
        JsonObject h = new JsonObject();
        long uid = poi.get("objectID").getAsLong();
        h.addProperty("id", hubIds.get(uid));
        h.addProperty("uniqueId", uid);
        h.addProperty("modelVersion", 1);
        h.addProperty("name", str(poi, "name"));
        h.addProperty("latitude", lat(poi));
        h.addProperty("longitude", lng(poi));
        h.add("objType", poi.get("objType"));
        h.add("categoryId", poi.get("objType"));
        h.add("categoryIds", poi.get("category_ids"));
        for (String lang : LANGS) {
            String n = str(poi, "name_" + lang);
            if (n != null) h.addProperty("name_" + lang.toUpperCase(), n);
            h.addProperty("locationDescription_" + lang.toUpperCase(), locationDescription(poi, lang));
        }
        h.addProperty("locationDescription", locationDescription(poi, "en"));
        h.addProperty("elbedorScore", num(poi, "score"));
        if (poi.has("wiki_score")) h.add("score", poi.get("wiki_score"));
        h.addProperty("publish", true);
        JsonObject meta = new JsonObject();
        String[][] metaKeys = {{"ADDRSTREET", "address"}, {"PHONE", "phone"}, {"WEBSITE", "url"}, {"HOTEL_ID", "booking_id"}, {"PRICE_MIN", "booking_price_min"},
                {"PRICE_MAX", "booking_price_max"}, {"RATING", "booking_rating"}, {"URL_PATH", "booking_url"}, {"CURRENCY", "booking_currency"},
                {"REVIEWS_NUMBER", "booking_reviews_number"}, {"REVIEWS_SCORE", "booking_reviews_score"}};
        for (String[] k : metaKeys) if (poi.has(k[1])) meta.add(k[0], poi.get(k[1]));
        h.addProperty("meta", meta.toString());
        h.addProperty("createdOn", 1);
        h.addProperty("deleted", false);
        return h;
    }

    static boolean inBox(JsonObject map, double lat, double lng) {
        JsonArray b = map.getAsJsonArray("bbox");
        return lat >= b.get(0).getAsDouble() && lng >= b.get(1).getAsDouble() && lat <= b.get(2).getAsDouble() && lng <= b.get(3).getAsDouble();
    }

    List<JsonObject> poisIn(JsonObject map) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : pois.values()) if (inBox(map, lat(p), lng(p))) l.add(p);
        return l;
    }

    private static final String[] AMENITIES = {"takesReservations", "takesCreditCards", "hasOutdoorSeating", "hasParking", "hasStreetParking",
            "hasValetParking", "hasWifi", "hasMusic", "hasCoatcheck", "hasRestroom", "isWheelchairAccessible"};

    /** which of a hit's fields are there: the bits of the app's Place field map (PublicPersistablePlace.hasField) */
    static long fieldMap(JsonObject poi) {
        long m = 0;
        for (int i = 0; i < LANGS.length; i++) if (poi.has("wiki_abstract_" + LANGS[i])) m |= 1L << i;
        String[] keys = {"twitter", "facebook", "opening_hours", "address", null, "city", "state", "zip", "country_code", "phone", "url"};
        for (int i = 0; i < keys.length; i++) if (keys[i] != null && poi.has(keys[i])) m |= 1L << (11 + i);
        if (num(poi, "score") > 0) m |= 1L << 10;
        if (num(poi, "price_level") > 0) m |= 1L << 22;
        if (poi.has("booking_id")) m |= 1L << 23;
        if (poi.has("gyg_ids")) m |= 1L << 24;
        for (int i = 0; i < AMENITIES.length; i++) if (poi.has(AMENITIES[i]) && poi.get(AMENITIES[i]).getAsBoolean()) m |= 1L << (25 + i);
        if (poi.has("phrases")) m |= 1L << 36;
        if (poi.has("wiki_score")) m |= 1L << 37;
        if (poi.has("extraWifiInfo")) m |= 1L << 38;
        if (poi.has("category_ids")) m |= 1L << 39;
        return m;
    }

    /** the POI's record in an offline index of the language (the layout PlaceIndexable.deserialize reads, class version 6) */
    byte[] placeRecord(JsonObject poi, String lang) throws IOException {
        Serializer s = new Serializer(CompiledIndexWriter.BINARY_VERSION);
        String localizedName = str(poi, "name_" + lang);
        JsonObject category = categories.get(poi.getAsJsonArray("category_ids").get(0).getAsString());
        long flags = 0;
        if (localizedName != null) flags |= 1L << 40;
        if (poi.has("wiki_score")) flags |= 1L << 37;
        if (category != null) flags |= 1L << 39;
        if (poi.has("booking_id")) flags |= 1L << 23;
        if (poi.has("gyg_id")) flags |= 1L << 24;
        for (int i = 0; i < AMENITIES.length; i++) if (poi.has(AMENITIES[i])) flags |= 1L << (25 + i);
        s.writeUnsignedLong(poi.get("objectID").getAsLong());
        s.writeLatitudeLongitude(lat(poi), lng(poi));
        s.writeUnsignedLong(flags);
        s.writeInteger(1);
        s.writeString(str(poi, "name"));
        if (localizedName != null) s.writeString(localizedName);
        s.writeString(str(poi, "wiki_abstract_" + lang));
        s.writeString(str(poi, "wiki_title_" + lang));
        if (poi.has("wiki_score")) s.writeFloat(num(poi, "wiki_score"));
        s.writeFloat(num(poi, "score"));
        s.writeFloat(num(poi, "search_ranking_score"));
        s.writeString(str(poi, "twitter"));
        s.writeString(str(poi, "facebook"));
        for (String k : new String[]{"address", "city", "state", "zip", "country_code"}) s.writeString(str(poi, k));
        JsonArray b = poi.getAsJsonArray("boundaries");
        s.writeUnsignedInteger(b.size());
        for (JsonElement id : b) s.writeUnsignedInteger(id.getAsInt());
        if (category != null) s.writeUnsignedInteger(category.get("num").getAsInt());
        s.writeString(str(poi, "phone"));
        s.writeString(str(poi, "url"));
        s.writeUnsignedInteger((int) num(poi, "price_level"));
        if (poi.has("booking_id")) {
            s.writeUnsignedLong(poi.get("booking_id").getAsLong());
            s.writeString(str(poi, "booking_url"));
            s.writeUnsignedInteger((int) num(poi, "booking_price_min"));
            s.writeUnsignedInteger((int) num(poi, "booking_price_max"));
            s.writeFloat(num(poi, "booking_rating"));
            s.writeString(str(poi, "booking_currency"));
            s.writeUnsignedInteger((int) num(poi, "booking_reviews_number"));
            s.writeFloat(num(poi, "booking_reviews_score"));
        }
        if (poi.has("gyg_id")) s.writeString(str(poi, "gyg_id"));
        for (String a : AMENITIES) if (poi.has(a)) s.writeByte((byte) (poi.get(a).getAsBoolean() ? 1 : 0));
        s.writeString(null);
        return s.getResult();
    }

    /** the texts a POI is found by, in the language */
    List<String> placeTexts(JsonObject poi, String lang) {
        List<String> texts = new ArrayList<>();
        for (String t : new String[]{str(poi, "name_" + lang), str(poi, "name"), str(poi, "wiki_title_" + lang), str(poi, "address"), str(poi, "city")}) {
            if (t != null && !texts.contains(t)) texts.add(t);
        }
        for (JsonElement id : poi.getAsJsonArray("category_ids")) {
            JsonObject c = categories.get(id.getAsString());
            if (c != null) texts.add(name(c, "name", lang));
        }
        return texts;
    }

    /** the name of a POI's offline wiki article: what StringHelper.getWikiFileName(title, true) makes of its title */
    static String wikiFileName(String title) {
        String name = title.replace(' ', '_').replace('/', '_');
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()*".indexOf(c) >= 0) sb.append(c);
            else sb.append('%').append(String.format("%02X", b & 0xFF));
        }
        return sb.append(".html").toString();
    }

    /** the wiki articles' section titles (overview, location) in the languages of LANGS */
    private static final String[][] SECTION_TITLES = {{"Overview", "Überblick", "Aperçu", "Resumen", "Panoramica"},
            {"Location", "Lage", "Situation", "Ubicación", "Posizione"}};

    /** the non-empty ones of the texts, joined by ", " */
    private static String nonEmpty(String... texts) {
        List<String> l = new ArrayList<>();
        for (String t : texts) if (t != null && !t.isEmpty()) l.add(t);
        return String.join(", ", l);
    }

    /** the map's offline wiki of the language: wikipedia_<id>_<lang>/<article> for every POI of the map with an article in the language */
    byte[] wikiZip(JsonObject map, String lang) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String dirName = "wikipedia_" + map.get("id").getAsInt() + "_" + lang + "/";
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (JsonObject poi : poisIn(map)) {
                String text = str(poi, "wiki_abstract_" + lang);
                if (text == null) continue;
                String title = str(poi, "wiki_title_" + lang);
                if (title == null) title = str(poi, "name_" + lang) != null ? str(poi, "name_" + lang) : str(poi, "name");
                // sections as Wikipedia lays them out, with its table of contents (div#toc, tocnumber, toctext)
                List<String[]> sections = new ArrayList<>();
                sections.add(new String[]{SECTION_TITLES[0][langIndex(lang)], text});
                String where = nonEmpty(str(poi, "address"), nonEmpty(str(poi, "zip"), str(poi, "city")).replace(", ", " "));
                if (!where.isEmpty()) sections.add(new String[]{SECTION_TITLES[1][langIndex(lang)], where});
                StringBuilder toc = new StringBuilder("<div id=\"toc\" class=\"toc\"><ul>"), body = new StringBuilder();
                for (int i = 0; i < sections.size(); i++) {
                    String anchor = sections.get(i)[0].replace(' ', '_');
                    toc.append("<li class=\"toclevel-1 tocsection-").append(i + 1).append("\"><a href=\"#").append(anchor)
                            .append("\"><span class=\"tocnumber\">").append(i + 1).append("</span> <span class=\"toctext\">")
                            .append(sections.get(i)[0]).append("</span></a></li>");
                    body.append("<h2><span class=\"mw-headline\" id=\"").append(anchor).append("\">").append(sections.get(i)[0])
                            .append("</span></h2><p>").append(sections.get(i)[1]).append("</p>");
                }
                toc.append("</ul></div>");
                byte[] html = ("<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"article.css\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1>" + toc + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
                // the app looks an article up by its encoded name (Place) and by its decoded name (ViewWikiFragment)
                String encoded = wikiFileName(title), decoded = title.replace(' ', '_').replace('/', '_') + ".html";
                for (String entry : encoded.equals(decoded) ? new String[]{encoded} : new String[]{encoded, decoded}) {
                    zip.putNextEntry(new ZipEntry(dirName + entry));
                    zip.write(html);
                    zip.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }
}
