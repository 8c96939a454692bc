// Stands in for the Elbedor backend's offline search index build: writes the app's shipped offline index assets and the per-map POI indexes, with the offline index writer (com.algolia.internal.CompiledIndexWriter).
package localserver;

import com.algolia.internal.CompiledIndexWriter;
import com.algolia.search.Serializer;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Usage: {@code java localserver.IndexFiles <assets dir> [data dir]} writes
 * {@code searchindices/Maps2GoDownloadList.idx} (one entry per map and UI language, tagged with the language, record = the map id)
 * and {@code searchindices/<lang>/elbedor_online_categories.idx} (one entry per online category, record = its id) from the
 * local server's data (default data dir: stubs/localserver/data).
 */
public final class IndexFiles {

    private IndexFiles() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: IndexFiles <assets dir> [data dir]");
            System.exit(2);
        }
        Data data = new Data(new File(args.length > 1 ? args[1] : LocalServer.DEFAULT_DATA_DIR));
        File dir = new File(args[0], "searchindices");
        write(new File(dir, "Maps2GoDownloadList.idx"), availableMaps(data));
        for (String lang : Data.LANGS) write(new File(new File(dir, lang), "elbedor_online_categories.idx"), categories(data, lang));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** the available-maps index: found by the map's and its country's names, filtered by the UI language tag */
    static byte[] availableMaps(Data data) throws IOException {
        CompiledIndexWriter writer = new CompiledIndexWriter(1);
        for (JsonObject map : data.list("maps")) {
            for (String lang : Data.LANGS) {
                Serializer record = new Serializer(CompiledIndexWriter.BINARY_VERSION);
                record.writeInteger(map.get("id").getAsInt());
                writer.addEntry(map.get("id").getAsInt() + "_" + lang, Arrays.asList(Data.name(map, "names", lang), Data.name(map, "names", "en"),
                        Data.name(map, "country", lang)), Collections.singletonList(lang), null, null, record);
            }
        }
        return writer.toByteArray();
    }

    /** the online categories of the language, found by their singular and plural names */
    static byte[] categories(Data data, String lang) throws IOException {
        CompiledIndexWriter writer = new CompiledIndexWriter(1);
        for (JsonObject c : data.categories.values()) {
            Serializer record = new Serializer(CompiledIndexWriter.BINARY_VERSION);
            record.writeString(c.get("id").getAsString());
            List<String> texts = new ArrayList<>();
            texts.add(Data.name(c, "name", lang));
            if (c.has("plural")) texts.add(Data.name(c, "plural", lang));
            writer.addEntry(c.get("id").getAsString(), texts, null, null, null, record);
        }
        return writer.toByteArray();
    }

    /** a map's POI index of the language (PlaceIndexable records, class version 6), tagged c:<category> with all ancestors */
    static byte[] places(Data data, JsonObject map, String lang) throws IOException {
        CompiledIndexWriter writer = new CompiledIndexWriter(6);
        List<JsonObject> pois = data.poisIn(map);
        pois.sort((a, b) -> Float.compare(Data.num(b, "search_ranking_score"), Data.num(a, "search_ranking_score")));
        for (JsonObject poi : pois) {
            writer.addEntry(poi.get("objectID").getAsString(), data.placeTexts(poi, lang), data.tags(poi), Data.lat(poi), Data.lng(poi),
                    data.placeRecord(poi, lang));
        }
        return writer.toByteArray();
    }
}
