// Stands in for the online POI search service behind com.fennovo.mtk and for the GetYourGuide and Viator partner APIs: searches the local server's POIs and tours per request.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import localserver.LocalServer.HttpError;
import localserver.LocalServer.Req;
import localserver.LocalServer.Resp;

/**
 * Online search (GET, parameters as query string, as the mtk stand-in sends them):
 * <ul>
 * <li>{@code /mtk/resources/<index>}: settings {"index":[attributes]};</li>
 * <li>{@code /mtk/resources/<index>/features?query&index&tags&around&radius&limit&offset}: a feature collection of hits with
 * properties.has_more_features. Every query word must match a word of the searched attributes ("index", comma-separated,
 * default all), the last one also as a prefix (a query in double quotes: whole words only); tags is a JSON array, a hit
 * needs one of them; around is "lng,lat", radius in m. Ranked by distance when around is given, else by search_ranking_score;</li>
 * <li>{@code /mtk/resources/<index>/features/<objectID>}: one feature.</li>
 * </ul>
 * GetYourGuide: {@code GET /gyg/tours?location=<id>}, {@code ?coordinates[]=lat&coordinates[]=lng&coordinates[]=radius km},
 * {@code /gyg/tours/<id>}, with limit, offset, currency, cnt_language. Viator: {@code POST /viator/search/products {destId, topX:"1-20"}}.
 */
final class Search {
    static final String INDEX = "citymaps2go_pois";
    static final List<String> ATTRIBUTES = Arrays.asList("name", "name_en", "name_de", "name_fr", "name_es", "name_it",
            "unordered(wiki_title_en)", "unordered(wiki_title_de)", "unordered(wiki_title_fr)", "unordered(wiki_title_es)", "unordered(wiki_title_it)",
            "address", "city", "tags");
    private static final Map<String, Double> EUR_RATES = new HashMap<>();

    static {
        EUR_RATES.put("EUR", 1.0);
        EUR_RATES.put("USD", 1.08);
        EUR_RATES.put("GBP", 0.86);
        EUR_RATES.put("CHF", 0.96);
    }

    private final Data data;

    Search(Data data) {
        this.data = data;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static List<String> words(String s) {
        List<String> words = new ArrayList<>();
        if (s == null) return words;
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        for (String w : n.split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    // --- online search

    Resp mtk(Req r, String path) {
        String[] p = path.split("/");
        if (p.length < 2 || !p[0].equals("resources") || !p[1].equals(INDEX)) throw new HttpError(404, "404", "no such resource: " + path);
        if (p.length == 2) {
            JsonObject settings = new JsonObject();
            settings.addProperty("name", INDEX);
            settings.add("index", LocalServer.GSON.toJsonTree(ATTRIBUTES));
            return Resp.json(settings);
        }
        if (!p[2].equals("features") || p.length > 4) throw new HttpError(404, "404", "no such resource: " + path);
        if (p.length == 4) {
            JsonObject poi;
            try {
                poi = data.pois.get(Long.parseLong(p[3]));
            } catch (NumberFormatException e) {
                poi = null;
            }
            if (poi == null) throw new HttpError(404, "404", "no such feature: " + p[3]);
            return Resp.json(feature(poi));
        }
        return Resp.json(search(r));
    }

    private JsonObject feature(JsonObject poi) {
        JsonObject f = new JsonObject();
        f.addProperty("type", "Feature");
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        geometry.add("coordinates", LocalServer.GSON.toJsonTree(new double[]{Data.lng(poi), Data.lat(poi)}));
        f.add("geometry", geometry);
        f.add("properties", data.hit(poi));
        return f;
    }

    private JsonObject search(Req r) {
        String query = r.param("query") != null ? r.param("query").trim() : "";
        boolean exact = query.startsWith("\"");
        List<String> queryWords = words(query);
        List<String> attributes = new ArrayList<>();
        for (String a : (r.param("index") != null ? Arrays.asList(r.param("index").split(",")) : ATTRIBUTES)) {
            a = a.trim().replaceAll("^unordered\\((.*)\\)$", "$1");
            if (!a.isEmpty() && !a.equals("tags")) attributes.add(a);
        }
        List<String> tags = new ArrayList<>();
        if (r.param("tags") != null) {
            try {
                for (JsonElement t : JsonParser.parseString(r.param("tags")).getAsJsonArray()) tags.add(t.getAsString());
            } catch (RuntimeException e) {
                throw new HttpError(400, "400", "tags must be a JSON array");
            }
        }
        double[] around = null;
        if (r.param("around") != null) {
            String[] ll = r.param("around").split(",");
            try {
                around = new double[]{Double.parseDouble(ll[1].trim()), Double.parseDouble(ll[0].trim())};
            } catch (RuntimeException e) {
                throw new HttpError(400, "400", "around must be lng,lat");
            }
        }
        double radius = r.param("radius") != null ? Double.parseDouble(r.param("radius")) : 0;
        int limit = (int) r.longParam("limit", 20), offset = (int) r.longParam("offset", 0);

        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> distances = new HashMap<>();
        for (JsonObject poi : data.pois.values()) {
            if (!tags.isEmpty() && tags.stream().noneMatch(data.tags(poi)::contains)) continue;
            if (around != null) {
                double d = distance(around[0], around[1], Data.lat(poi), Data.lng(poi));
                if (radius > 0 && d > radius) continue;
                distances.put(poi, d);
            }
            List<String> poiWords = new ArrayList<>();
            for (String a : attributes) poiWords.addAll(words(Data.str(poi, a)));
            boolean matches = true;
            for (int i = 0; i < queryWords.size() && matches; i++) {
                String w = queryWords.get(i);
                boolean prefix = !exact && i == queryWords.size() - 1;
                matches = poiWords.stream().anyMatch(pw -> pw.equals(w) || (prefix && pw.startsWith(w)));
            }
            if (matches) found.add(poi);
        }
        Comparator<JsonObject> byScore = (a, b) -> Float.compare(Data.num(b, "search_ranking_score"), Data.num(a, "search_ranking_score"));
        found.sort(around != null ? Comparator.<JsonObject>comparingDouble(distances::get).thenComparing(byScore) : byScore);

        JsonArray features = new JsonArray();
        for (JsonObject poi : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) features.add(feature(poi));
        JsonObject result = new JsonObject();
        result.addProperty("type", "FeatureCollection");
        result.add("features", features);
        JsonObject properties = new JsonObject();
        properties.addProperty("has_more_features", offset + limit < found.size());
        properties.addProperty("total", found.size());
        result.add("properties", properties);
        return result;
    }

    // --- GetYourGuide

    Resp gyg(Req r, String path) {
        if (!r.method.equals("GET") || !path.matches("tours(/\\d+)?")) throw new HttpError(404, "404", "no such GetYourGuide resource: " + path);
        String lang = r.param("cnt_language") != null ? r.param("cnt_language") : "en";
        String currency = EUR_RATES.containsKey(r.param("currency")) ? r.param("currency") : "EUR";
        List<JsonObject> tours = new ArrayList<>();
        for (JsonObject t : data.list("gygTours")) {
            boolean match;
            if (path.contains("/")) {
                match = t.get("tour_id").getAsString().equals(r.path.get(2));
            } else if (r.param("location") != null) {
                match = false;
                for (JsonElement l : t.getAsJsonArray("locations")) {
                    JsonObject loc = l.getAsJsonObject();
                    match |= r.param("location").equals(Data.str(loc, "location_id")) || r.param("location").equals(Data.str(loc, "parent_id"));
                }
            } else if (r.params.containsKey("coordinates[]") && r.params.get("coordinates[]").size() == 3) {
                List<String> c = r.params.get("coordinates[]");
                JsonObject at = t.getAsJsonObject("coordinates");
                match = distance(Double.parseDouble(c.get(0)), Double.parseDouble(c.get(1)), at.get("lat").getAsDouble(), at.get("long").getAsDouble())
                        <= Double.parseDouble(c.get(2)) * 1000;
            } else {
                throw new HttpError(400, "400", "location, coordinates[] (lat, lng, radius km) or a tour id required");
            }
            if (match) tours.add(t);
        }
        if (path.contains("/") && tours.isEmpty()) throw new HttpError(404, "404", "no such tour: " + r.path.get(2));
        int offset = (int) r.longParam("offset", 0), limit = (int) r.longParam("limit", 10);
        JsonArray out = new JsonArray();
        for (JsonObject t : tours.subList(Math.min(offset, tours.size()), Math.min(offset + limit, tours.size()))) out.add(tour(t, lang, currency));

        JsonObject exchange = new JsonObject();
        exchange.addProperty("rate", EUR_RATES.get(currency));
        exchange.addProperty("currency", currency);
        JsonObject meta = new JsonObject();
        meta.addProperty("descriptor", "GetYourGuide AG");
        meta.addProperty("method", path.contains("/") ? "getTour" : "getTours");
        meta.addProperty("date", OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString());
        meta.addProperty("status", "OK");
        meta.addProperty("query", r.rawQuery);
        meta.add("availableLanguages", LocalServer.GSON.toJsonTree(Data.LANGS));
        meta.add("exchange", exchange);
        meta.addProperty("totalCount", tours.size());
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        JsonObject tourData = new JsonObject();
        tourData.add("tours", out);
        JsonObject answer = new JsonObject();
        answer.add("_metadata", meta);
        answer.add("data", tourData);
        return Resp.json(answer);
    }

    /** the tour in the language, prices in the currency, with pictures and a URL */
    private static JsonObject tour(JsonObject t, String lang, String currency) {
        JsonObject o = t.deepCopy();
        for (String k : new String[]{"title", "abstract"}) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonObject()) o.add(k, e.getAsJsonObject().has(lang) ? e.getAsJsonObject().get(lang) : e.getAsJsonObject().get("en"));
        }
        double rate = EUR_RATES.get(currency);
        JsonObject values = o.getAsJsonObject("price").getAsJsonObject("values");
        values.addProperty("amount", Math.round(values.get("amount").getAsDouble() * rate * 100) / 100.0);
        if (values.has("special")) {
            JsonObject special = values.getAsJsonObject("special");
            for (String k : new String[]{"original_price", "savings"}) if (special.has(k)) special.addProperty(k, Math.round(special.get(k).getAsDouble() * rate * 100) / 100.0);
        }
        long id = t.get("tour_id").getAsLong();
        JsonObject picture = new JsonObject();
        picture.addProperty("id", id * 10);
        picture.addProperty("url", "{base}/image/gyg/" + id + "/[format_id].jpg");
        picture.addProperty("ssl_url", "{base}/image/gyg/" + id + "/[format_id].jpg");
        picture.addProperty("verified", true);
        JsonArray pictures = new JsonArray();
        pictures.add(picture);
        o.add("pictures", pictures);
        o.addProperty("url", "https://gyg.example/t" + id);
        return o;
    }

    // --- Viator

    Resp viator(Req r, String path) {
        if (!(r.method + " " + path).equals("POST search/products")) throw new HttpError(404, "404", "no such Viator resource: " + path);
        JsonObject b = r.json();
        if (!b.has("destId")) throw new HttpError(400, "400", "destId required");
        String destId = b.get("destId").getAsString();
        Map<String, List<String>> chains = new HashMap<>();
        for (JsonObject d : data.list("viatorDestinations")) chains.put(d.get("id").getAsString(), Arrays.asList(d.get("lookupId").getAsString().split("\\.")));
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject p : data.list("viatorProducts")) {
            List<String> chain = chains.get(p.get("primaryDestinationId").getAsString());
            if (chain != null && chain.contains(destId)) products.add(p);
        }
        products.sort(Comparator.comparingInt(p -> p.get("sortOrder").getAsInt()));
        int from = 0, to = products.size();
        if (b.has("topX") && !b.get("topX").isJsonNull()) {
            String[] range = b.get("topX").getAsString().split("-");
            try {
                from = Math.max(0, Integer.parseInt(range[0].trim()) - 1);
                to = Math.min(to, Integer.parseInt(range[1].trim()));
            } catch (RuntimeException e) {
                throw new HttpError(400, "400", "topX must be like 1-20");
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject p : products.subList(Math.min(from, products.size()), Math.max(Math.min(from, products.size()), to))) {
            JsonObject o = p.deepCopy();
            String code = p.get("code").getAsString();
            o.addProperty("priceFormatted", String.format(Locale.US, "€%.2f", p.get("price").getAsDouble()));
            o.addProperty("webURL", "https://viator.example/tours/" + code);
            o.addProperty("thumbnailURL", "{base}/image/viator/" + code + "/154x109");
            o.addProperty("thumbnailHiResURL", "{base}/image/viator/" + code + "/674x446");
            out.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("totalCount", products.size());
        answer.add("data", out);
        return Resp.json(answer);
    }
}
