// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

import android.content.res.AssetFileDescriptor;

import com.algolia.search.Deserializer;
import com.algolia.search.Serializer;
import com.algolia.search.UTHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * opens an index file in the stand-in's own format (see CompiledIndexWriter) and answers searches on it. Query words
 * match indexed words after lower-casing and removing accents, as whole words or (where prefixes are enabled) as
 * prefixes; no typo tolerance (distance is always 0). Tag filters: every tag of `tags`, and at least one tag of every
 * OR group. Geo filters: a circle (radius in meters, <= 0 for no limit) and/or a bounding box given by any two
 * opposite corners. The licence key and package name are accepted as they are.
 */
public class CompiledIndexInterpreter {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final int MAX_PROXIMITY = 8;
    /** internal ranking codes: 0 typos, 1 first typo, 2 attribute of the first match, 6 position in it, 3 proximity,
     * 4 order in the index, 5 geo distance, 7 number of exact words */
    private static final int[] DEFAULT_RANKING = {0, 1, 5, 3, 2, 6, 7, 4};

    private int binaryVersion;
    private int classVersion;
    private int nbEntries;
    private String[] uids;
    private String[][] texts;
    private String[][][] words;
    private Set<String>[] tags;
    private boolean[] hasPosition;
    private double[] latitudes;
    private double[] longitudes;
    private byte[][] records;
    private final Map<String, Integer> entryByUid = new HashMap<>();
    private final TreeMap<String, int[]> wordIndex = new TreeMap<>();

    private int nbHits = 0;
    private boolean limitSearchQuery = false;
    private boolean searchPrefixOnAllWords = false;
    private boolean searchPrefixOnLastWord = true;
    private boolean suggestPrefixOnAllWords = false;
    private boolean suggestPrefixOnLastWord = true;
    private String highlightPrefix = "<em>";
    private String highlightSuffix = "</em>";
    private int[] rankingOrder = DEFAULT_RANKING;
    private volatile boolean stopped = false;

    public CompiledIndexInterpreter(String fileName, String licenseKey, String packageName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            load(readAll(in));
        }
    }

    public CompiledIndexInterpreter(byte[] buffer, String licenseKey, String packageName) throws IOException {
        this(buffer, 0, buffer.length, licenseKey, packageName);
    }

    public CompiledIndexInterpreter(byte[] buffer, int offset, int length, String licenseKey, String packageName) throws IOException {
        load(Arrays.copyOfRange(buffer, offset, offset + length));
    }

    public CompiledIndexInterpreter(AssetFileDescriptor afd, String licenseKey, String packageName) throws IOException {
        try (InputStream in = afd.createInputStream()) {
            byte[] all = readAll(in);
            long length = afd.getDeclaredLength();
            load(length >= 0 && length < all.length ? Arrays.copyOf(all, (int) length) : all);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private void load(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.readInt() != CompiledIndexWriter.MAGIC) {
                throw new IOException("not an index file");
            }
            int format = in.readInt();
            if (format != CompiledIndexWriter.FORMAT_VERSION) {
                throw new IOException("unsupported index format " + format);
            }
            binaryVersion = in.readInt();
            classVersion = in.readInt();
            nbEntries = in.readInt();
            if (nbEntries < 0) {
                throw new IOException("invalid number of entries " + nbEntries);
            }
            uids = new String[nbEntries];
            texts = new String[nbEntries][];
            words = new String[nbEntries][][];
            tags = new Set[nbEntries];
            hasPosition = new boolean[nbEntries];
            latitudes = new double[nbEntries];
            longitudes = new double[nbEntries];
            records = new byte[nbEntries][];
            Map<String, List<Integer>> postings = new HashMap<>();
            for (int e = 0; e < nbEntries; e++) {
                uids[e] = readString(in);
                int nbTexts = in.readInt();
                texts[e] = new String[nbTexts];
                words[e] = new String[nbTexts][];
                for (int t = 0; t < nbTexts; t++) {
                    texts[e][t] = readString(in);
                    words[e][t] = normalizedWords(texts[e][t]);
                    for (String w : words[e][t]) {
                        List<Integer> list = postings.get(w);
                        if (list == null) {
                            list = new ArrayList<>();
                            postings.put(w, list);
                        }
                        if (list.isEmpty() || list.get(list.size() - 1) != e) {
                            list.add(e);
                        }
                    }
                }
                int nbTags = in.readInt();
                tags[e] = new HashSet<>();
                for (int t = 0; t < nbTags; t++) {
                    tags[e].add(readString(in));
                }
                hasPosition[e] = in.readByte() == 1;
                if (hasPosition[e]) {
                    latitudes[e] = in.readDouble();
                    longitudes[e] = in.readDouble();
                }
                int recordLength = in.readInt();
                if (recordLength < 0) {
                    throw new IOException("invalid record length " + recordLength);
                }
                records[e] = new byte[recordLength];
                in.readFully(records[e]);
                if (uids[e] != null) {
                    entryByUid.put(uids[e], e);
                }
            }
            for (Map.Entry<String, List<Integer>> p : postings.entrySet()) {
                int[] ids = new int[p.getValue().size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = p.getValue().get(i);
                }
                wordIndex.put(p.getKey(), ids);
            }
        } catch (java.io.EOFException e) {
            throw new IOException("truncated index file", e);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ text

    static String normalize(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        return MARKS.matcher(Normalizer.normalize(lower, Normalizer.Form.NFD)).replaceAll("");
    }

    /** The words of a text as they appear (alphanumeric runs). */
    static List<String> tokens(String text) {
        List<String> res = new ArrayList<>();
        if (text == null) {
            return res;
        }
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean alnum = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
            if (alnum && start < 0) {
                start = i;
            } else if (!alnum && start >= 0) {
                res.add(text.substring(start, i));
                start = -1;
            }
        }
        return res;
    }

    private static String[] normalizedWords(String text) {
        List<String> t = tokens(text);
        List<String> res = new ArrayList<>(t.size());
        for (String w : t) {
            String n = normalize(w);
            if (!n.isEmpty()) {
                res.add(n);
            }
        }
        return res.toArray(new String[0]);
    }

    // ------------------------------------------------------------------ data

    public int nbEntries() {
        return nbEntries;
    }

    public int getClassVersion() {
        return classVersion;
    }

    public int getBinaryVersion() {
        return binaryVersion;
    }

    public Deserializer getIthEntry(int i) throws IOException {
        if (i < 0 || i >= nbEntries) {
            return null;
        }
        return record(i);
    }

    public String getIthEntryName(int i) {
        if (i < 0 || i >= nbEntries) {
            return null;
        }
        return entryName(i);
    }

    public Deserializer getEntryByUID(String uid) throws IOException {
        Integer e = uid == null ? null : entryByUid.get(uid);
        return e == null ? null : record(e);
    }

    public String getEntryNameByUID(String uid) {
        Integer e = uid == null ? null : entryByUid.get(uid);
        return e == null ? null : entryName(e);
    }

    private String entryName(int e) {
        return texts[e].length > 0 && texts[e][0] != null ? texts[e][0] : uids[e];
    }

    private Deserializer record(int e) throws IOException {
        if (records[e].length == 0) {
            return null;
        }
        Serializer s = new Serializer(binaryVersion);
        s.writeRawBytes(records[e], 0, records[e].length);
        return UTHelper.buildDeserializer(s, binaryVersion);
    }

    // ------------------------------------------------------------------ settings

    public void setNbHits(int nbHits) {
        this.nbHits = nbHits;
    }

    public void setLimitSearchQuery(boolean limit) {
        this.limitSearchQuery = limit;
    }

    public void searchEnablePrefixOnAllWords(boolean enable) {
        this.searchPrefixOnAllWords = enable;
    }

    public void searchEnablePrefixOnLastWord(boolean enable) {
        this.searchPrefixOnLastWord = enable;
    }

    public void suggestEnablePrefixOnAllWords(boolean enable) {
        this.suggestPrefixOnAllWords = enable;
    }

    public void suggestEnablePrefixOnLastWord(boolean enable) {
        this.suggestPrefixOnLastWord = enable;
    }

    /** Typo tolerance is not supported by the stand-in. */
    public void setMinWordSizeForApprox(int oneTypo, int twoTypos) {
    }

    public void setHighlightPrefixSuffix(String prefix, String suffix) {
        this.highlightPrefix = prefix == null ? "" : prefix;
        this.highlightSuffix = suffix == null ? "" : suffix;
    }

    public void setRankingOrder(int[] criteria) {
        int[] order = Arrays.copyOf(criteria, criteria.length + 2);
        order[criteria.length] = 7;
        order[criteria.length + 1] = 4;
        this.rankingOrder = order;
    }

    public void stop() {
        stopped = true;
    }

    // ------------------------------------------------------------------ search

    private static final class Geo {
        boolean around;
        float lat;
        float lng;
        int radius;
        boolean box;
        float minLat;
        float maxLat;
        float minLng;
        float maxLng;

        static Geo around(Geo g, float lat, float lng, int radius) {
            g.around = true;
            g.lat = lat;
            g.lng = lng;
            g.radius = radius;
            return g;
        }

        static Geo box(Geo g, float p1Lat, float p1Lng, float p2Lat, float p2Lng) {
            g.box = true;
            g.minLat = Math.min(p1Lat, p2Lat);
            g.maxLat = Math.max(p1Lat, p2Lat);
            g.minLng = Math.min(p1Lng, p2Lng);
            g.maxLng = Math.max(p1Lng, p2Lng);
            return g;
        }
    }

    private static final class Match {
        int entry;
        InterpreterHit hit;
        int attribute;
        int position;
    }

    public InterpreterSearchResult search(String query, int hitsPerPage, int page, String[] tags, int[] orGroups, String[] orTags) {
        return page(run(query, searchPrefixOnAllWords, searchPrefixOnLastWord, new Geo(), tags, orGroups, orTags), hitsPerPage, page);
    }

    public InterpreterSearchResult searchAround(String query, float latitude, float longitude, int radius, int hitsPerPage, int page,
                                                String[] tags, int[] orGroups, String[] orTags) {
        Geo g = Geo.around(new Geo(), latitude, longitude, radius);
        return page(run(query, searchPrefixOnAllWords, searchPrefixOnLastWord, g, tags, orGroups, orTags), hitsPerPage, page);
    }

    public InterpreterSearchResult searchBoundingBox(String query, float p1Lat, float p1Lng, float p2Lat, float p2Lng, int hitsPerPage, int page,
                                                     String[] tags, int[] orGroups, String[] orTags) {
        Geo g = Geo.box(new Geo(), p1Lat, p1Lng, p2Lat, p2Lng);
        return page(run(query, searchPrefixOnAllWords, searchPrefixOnLastWord, g, tags, orGroups, orTags), hitsPerPage, page);
    }

    public InterpreterSearchResult searchBoth(String query, float latitude, float longitude, int radius, int hitsPerPage, int page,
                                              String[] tags, int[] orGroups, String[] orTags,
                                              float p1Lat, float p1Lng, float p2Lat, float p2Lng) {
        Geo g = Geo.box(Geo.around(new Geo(), latitude, longitude, radius), p1Lat, p1Lng, p2Lat, p2Lng);
        return page(run(query, searchPrefixOnAllWords, searchPrefixOnLastWord, g, tags, orGroups, orTags), hitsPerPage, page);
    }

    public InterpreterHit[] suggest(String query, String[] tags, int[] orGroups, String[] orTags) {
        return all(run(query, suggestPrefixOnAllWords, suggestPrefixOnLastWord, new Geo(), tags, orGroups, orTags));
    }

    public InterpreterHit[] suggestAround(String query, float latitude, float longitude, int radius, String[] tags, int[] orGroups, String[] orTags) {
        Geo g = Geo.around(new Geo(), latitude, longitude, radius);
        return all(run(query, suggestPrefixOnAllWords, suggestPrefixOnLastWord, g, tags, orGroups, orTags));
    }

    public InterpreterHit[] suggestBoundingBox(String query, float p1Lat, float p1Lng, float p2Lat, float p2Lng, String[] tags, int[] orGroups, String[] orTags) {
        Geo g = Geo.box(new Geo(), p1Lat, p1Lng, p2Lat, p2Lng);
        return all(run(query, suggestPrefixOnAllWords, suggestPrefixOnLastWord, g, tags, orGroups, orTags));
    }

    public InterpreterHit[] suggestBoth(String query, float latitude, float longitude, int radius, String[] tags, int[] orGroups, String[] orTags,
                                        float p1Lat, float p1Lng, float p2Lat, float p2Lng) {
        Geo g = Geo.box(Geo.around(new Geo(), latitude, longitude, radius), p1Lat, p1Lng, p2Lat, p2Lng);
        return all(run(query, suggestPrefixOnAllWords, suggestPrefixOnLastWord, g, tags, orGroups, orTags));
    }

    private InterpreterSearchResult page(List<InterpreterHit> hits, int hitsPerPage, int page) {
        int from = Math.max(0, page) * Math.max(0, hitsPerPage);
        int to = Math.min(hits.size(), from + Math.max(0, hitsPerPage));
        if (from >= to) {
            return new InterpreterSearchResult(new InterpreterHit[0]);
        }
        return new InterpreterSearchResult(hits.subList(from, to).toArray(new InterpreterHit[0]));
    }

    private InterpreterHit[] all(List<InterpreterHit> hits) {
        return hits.toArray(new InterpreterHit[0]);
    }

    /** All hits of a query, ranked and cut at nbHits when the search is limited. */
    private List<InterpreterHit> run(String query, boolean prefixOnAllWords, boolean prefixOnLastWord, Geo geo,
                                     String[] andTags, int[] orGroups, String[] orTags) {
        stopped = false;
        List<String> queryTokens = tokens(query);
        List<String> original = new ArrayList<>();
        List<String> normalized = new ArrayList<>();
        for (String t : queryTokens) {
            String n = normalize(t);
            if (!n.isEmpty()) {
                original.add(t);
                normalized.add(n);
            }
        }
        int nbWords = normalized.size();
        boolean[] prefix = new boolean[nbWords];
        for (int i = 0; i < nbWords; i++) {
            prefix[i] = prefixOnAllWords || (prefixOnLastWord && i == nbWords - 1);
        }

        // candidates: entries having a match for every query word
        BitSet candidates = new BitSet(nbEntries);
        candidates.set(0, nbEntries);
        for (int i = 0; i < nbWords; i++) {
            BitSet word = new BitSet(nbEntries);
            String w = normalized.get(i);
            NavigableMap<String, int[]> matching = prefix[i]
                    ? wordIndex.subMap(w, true, w + Character.MAX_VALUE, true)
                    : (wordIndex.containsKey(w) ? wordIndex.subMap(w, true, w, true) : Collections.<String, int[]>emptyNavigableMap());
            for (int[] ids : matching.values()) {
                for (int id : ids) {
                    word.set(id);
                }
            }
            candidates.and(word);
        }

        // OR groups
        Map<Integer, List<String>> groups = new TreeMap<>();
        if (orTags != null && orGroups != null) {
            for (int k = 0; k < orTags.length && k < orGroups.length; k++) {
                List<String> g = groups.get(orGroups[k]);
                if (g == null) {
                    g = new ArrayList<>();
                    groups.put(orGroups[k], g);
                }
                g.add(orTags[k]);
            }
        }

        List<Match> matches = new ArrayList<>();
        for (int e = candidates.nextSetBit(0); e >= 0; e = candidates.nextSetBit(e + 1)) {
            if (stopped) {
                return new ArrayList<>();
            }
            if (!passesTags(e, andTags, groups) || !passesGeo(e, geo)) {
                continue;
            }
            matches.add(match(e, original, normalized, prefix, geo));
        }

        final int[] order = rankingOrder;
        Collections.sort(matches, new Comparator<Match>() {
            @Override
            public int compare(Match a, Match b) {
                for (int criterion : order) {
                    int c;
                    switch (criterion) {
                        case 0: c = Integer.compare(a.hit.distance, b.hit.distance); break;
                        case 1: c = Integer.compare(a.hit.firstApproxPosition, b.hit.firstApproxPosition); break;
                        case 2: c = Integer.compare(a.attribute, b.attribute); break;
                        case 3: c = Integer.compare(a.hit.proximityDistance, b.hit.proximityDistance); break;
                        case 4: c = Integer.compare(a.entry, b.entry); break;
                        case 5: c = Integer.compare(a.hit.geoDistance, b.hit.geoDistance); break;
                        case 6: c = Integer.compare(a.position, b.position); break;
                        case 7: c = Integer.compare(b.hit.nbExactWords, a.hit.nbExactWords); break;
                        default: c = 0;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(a.entry, b.entry);
            }
        });

        int limit = limitSearchQuery && nbHits > 0 ? Math.min(nbHits, matches.size()) : matches.size();
        List<InterpreterHit> res = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            InterpreterHit hit = matches.get(i).hit;
            try {
                hit.userData = record(matches.get(i).entry);
            } catch (IOException ex) {
                hit.userData = null;
            }
            res.add(hit);
        }
        return res;
    }

    private boolean passesTags(int e, String[] andTags, Map<Integer, List<String>> groups) {
        if (andTags != null) {
            for (String t : andTags) {
                if (t != null && !tags[e].contains(t)) {
                    return false;
                }
            }
        }
        for (List<String> group : groups.values()) {
            boolean found = false;
            for (String t : group) {
                if (tags[e].contains(t)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private boolean passesGeo(int e, Geo geo) {
        if (!geo.around && !geo.box) {
            return true;
        }
        if (!hasPosition[e]) {
            return false;
        }
        if (geo.box && (latitudes[e] < geo.minLat || latitudes[e] > geo.maxLat
                || longitudes[e] < geo.minLng || longitudes[e] > geo.maxLng)) {
            return false;
        }
        return !geo.around || geo.radius <= 0 || distanceMeters(geo.lat, geo.lng, latitudes[e], longitudes[e]) <= geo.radius;
    }

    private Match match(int e, List<String> original, List<String> normalized, boolean[] prefix, Geo geo) {
        InterpreterHit hit = new InterpreterHit();
        List<String> matchedWords = new ArrayList<>();
        List<String> matchedPrefixes = new ArrayList<>();
        int nbWords = normalized.size();
        int[] attr = new int[nbWords];
        int[] pos = new int[nbWords];
        int bestAttr = Integer.MAX_VALUE;
        int bestPos = Integer.MAX_VALUE;
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < nbWords; i++) {
            String q = normalized.get(i);
            attr[i] = -1;
            boolean exact = false;
            for (int t = 0; t < words[e].length && !exact; t++) {
                String[] ws = words[e][t];
                for (int p = 0; p < ws.length; p++) {
                    boolean isExact = ws[p].equals(q);
                    if (isExact || (prefix[i] && ws[p].startsWith(q))) {
                        if (attr[i] < 0 || isExact) {
                            attr[i] = t;
                            pos[i] = p;
                        }
                        if (isExact) {
                            exact = true;
                            break;
                        }
                    }
                }
            }
            if (attr[i] < 0) {
                continue;
            }
            if (exact) {
                hit.nbExactWords++;
            }
            (prefix[i] ? matchedPrefixes : matchedWords).add(original.get(i));
            sequence.add(i);
            if (attr[i] < bestAttr || (attr[i] == bestAttr && pos[i] < bestPos)) {
                bestAttr = attr[i];
                bestPos = pos[i];
            }
        }
        int proximity = 0;
        for (int i = 0; i + 1 < nbWords; i++) {
            if (attr[i] < 0 || attr[i + 1] < 0) {
                continue;
            }
            proximity += attr[i] == attr[i + 1] ? Math.min(MAX_PROXIMITY, Math.max(0, Math.abs(pos[i + 1] - pos[i]) - 1)) : MAX_PROXIMITY;
        }
        Match m = new Match();
        m.entry = e;
        m.hit = hit;
        m.attribute = bestAttr == Integer.MAX_VALUE ? 0 : bestAttr;
        m.position = bestPos == Integer.MAX_VALUE ? 0 : bestPos;
        hit.score = e;
        hit.distance = 0;
        hit.firstApproxPosition = 0;
        hit.geoDistance = geo.around && hasPosition[e] ? (int) Math.round(distanceMeters(geo.lat, geo.lng, latitudes[e], longitudes[e])) : 0;
        hit.firstMatchedWord = m.attribute * 1000 + m.position;
        hit.proximityDistance = proximity;
        hit.matchedWords = matchedWords.toArray(new String[0]);
        hit.matchedPrefixes = matchedPrefixes.toArray(new String[0]);
        hit.matchedWordSequence = new int[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            hit.matchedWordSequence[i] = sequence.get(i);
        }
        hit.content = entryName(e);
        return m;
    }

    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371008.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ------------------------------------------------------------------ highlight

    public InterpreterHighlightResult highlight(String text, String[] prefixes, String[] words, int[] sequence) {
        return highlight(text, prefixes, words, -1);
    }

    public InterpreterHighlightResult computeHighlightedSnippet(String text, String[] prefixes, String[] words, int maxNbWords, int[] sequence) {
        return highlight(text, prefixes, words, maxNbWords);
    }

    private InterpreterHighlightResult highlight(String text, String[] prefixes, String[] words, int maxNbWords) {
        List<String> normWords = new ArrayList<>();
        List<String> normPrefixes = new ArrayList<>();
        if (words != null) {
            for (String w : words) {
                normWords.add(normalize(w));
            }
        }
        if (prefixes != null) {
            for (String p : prefixes) {
                normPrefixes.add(normalize(p));
            }
        }
        Set<Integer> matchedQueryWords = new HashSet<>();
        // split into word / separator runs
        List<String> parts = new ArrayList<>();
        List<Boolean> isWord = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            boolean prevAlnum = Character.isLetterOrDigit(text.charAt(i - 1));
            boolean alnum = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
            if (i == text.length() || alnum != prevAlnum) {
                parts.add(text.substring(start, i));
                isWord.add(prevAlnum);
                start = i;
            }
        }
        StringBuilder sb = new StringBuilder();
        int wordIndex = 0;
        int firstMatch = -1;
        List<Integer> wordParts = new ArrayList<>();
        boolean[] highlighted = new boolean[parts.size()];
        for (int k = 0; k < parts.size(); k++) {
            if (!isWord.get(k)) {
                continue;
            }
            String n = normalize(parts.get(k));
            for (int i = 0; i < normWords.size(); i++) {
                if (n.equals(normWords.get(i))) {
                    highlighted[k] = true;
                    matchedQueryWords.add(i);
                }
            }
            for (int i = 0; i < normPrefixes.size(); i++) {
                if (n.startsWith(normPrefixes.get(i))) {
                    highlighted[k] = true;
                    matchedQueryWords.add(normWords.size() + i);
                }
            }
            if (highlighted[k] && firstMatch < 0) {
                firstMatch = wordIndex;
            }
            wordParts.add(k);
            wordIndex++;
        }
        int fromPart = 0;
        int toPart = parts.size();
        if (maxNbWords > 0 && wordParts.size() > maxNbWords) {
            int firstWord = Math.max(0, Math.min(firstMatch < 0 ? 0 : firstMatch, wordParts.size() - maxNbWords));
            fromPart = wordParts.get(firstWord);
            toPart = wordParts.get(firstWord + maxNbWords - 1) + 1;
        }
        if (fromPart > 0) {
            sb.append("...");
        }
        for (int k = fromPart; k < toPart; k++) {
            if (highlighted[k]) {
                sb.append(highlightPrefix).append(parts.get(k)).append(highlightSuffix);
            } else {
                sb.append(parts.get(k));
            }
        }
        if (toPart < parts.size()) {
            sb.append("...");
        }
        return new InterpreterHighlightResult(sb.toString(), matchedQueryWords.size());
    }
}
