/*
 * SyncIndexSearcher wraps a CompiledIndexInterpreter over an index loaded from a file path, an
 * asset descriptor or a fully read input stream, and turns the interpreter's raw hits into typed
 * Hit objects by instantiating clazz and deserializing each hit's user data into it. Every
 * settings setter forwards to the interpreter and then clears the result cache, because cached
 * results were computed under the old settings. search runs under the instance lock, chooses the
 * suggest or regular search path from hitsPerPage and maxHitsToRetrieve, and stores each result in
 * a cache slot chosen by query string length. stop raises a flag that search checks once the
 * interpreter returns, so an interrupted search yields null and is not cached.
 */
package com.algolia.search;

import android.content.res.AssetFileDescriptor;

import com.algolia.internal.CompiledIndexInterpreter;
import com.algolia.internal.InterpreterHighlightResult;
import com.algolia.internal.InterpreterHit;
import com.algolia.internal.InterpreterSearchResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects are built with clazz.newInstance(), so T needs an accessible no-argument constructor.
 */
class SyncIndexSearcher<T extends Indexable> {

    // Members
    private Class<T> clazz;
    /**
     * Every query, lookup and setting goes through this interpreter; it holds the ranking, typo
     * and prefix state between calls.
     */
    private CompiledIndexInterpreter searcher;

    private String filename;
    /**
     * Only the InputStream constructor fills buffer; the clone constructor reuses the same array
     * reference, offset and length to build a second interpreter on the same bytes.
     */
    private byte[] buffer;
    private int bufferOffset;
    private int bufferLength;
    /**
     * Reset to false at the start of each search and set by stop(), possibly from another thread
     * while search holds the lock.
     */
    private boolean stop;

    /**
     * Slot i holds the last query string of length i and its result; unused slots are placeholders
     * with an empty query and a null result.
     */
    private List<CacheEntry<T>> cache;
    private static class CacheEntry<T extends Indexable> {
        public String query;
        public SearchResult<T> result;
        public CacheEntry(String query, SearchResult<T> result) {
            this.query = query;
            this.result = result;
        }
    }

    /**
     * Reuses the clone's in-memory bytes if it was built from a stream, otherwise reopens by
     * filename with the new credentials. Settings applied to the clone's interpreter are not
     * applied to the fresh one here, and the cache starts empty.
     */
    public SyncIndexSearcher(SyncIndexSearcher <T> clone, String applicationID, String API_key) {
        try {
            buffer = clone.buffer;
            bufferOffset = clone.bufferOffset;
            bufferLength = clone.bufferLength;
            filename = clone.filename;
            if (clone.buffer != null) {
                searcher = new CompiledIndexInterpreter(buffer, bufferOffset, bufferLength, applicationID, API_key);
            }
            else {
                searcher = new CompiledIndexInterpreter(filename, applicationID, API_key);
            }
            clazz = clone.clazz;
            cache = new ArrayList<>(); // the cache is not copied
        }
        catch (IOException e) {
            // Wrapping the IOException keeps the constructors free of checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public SyncIndexSearcher(String filename, Class<T> clazz, String applicationID, String API_key) {
        try {
            buffer = null;
            bufferOffset = bufferLength = 0;
            this.filename = filename;
            searcher = new CompiledIndexInterpreter(filename, applicationID, API_key);
            this.clazz = clazz;
            cache = new ArrayList<>();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public SyncIndexSearcher(AssetFileDescriptor afd, Class<T> clazz, String applicationID, String API_key) {
        try {
            buffer = null;
            bufferOffset = bufferLength = 0;
            filename = null;
            searcher = new CompiledIndexInterpreter(afd, applicationID, API_key);
            this.clazz = clazz;
            cache = new ArrayList<>();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole stream into memory. available() only sizes the initial
     * ByteArrayOutputStream, since it may report fewer bytes than remain; the loop keeps reading
     * 1024-byte chunks until read returns no bytes. The stream is not closed here.
     */
    public SyncIndexSearcher(InputStream inputStream, Class<T> clazz, String applicationID, String API_key) {
        try {
            // read data from the stream
            int sz = inputStream.available(); // convert asset into byte[]
            int bufferSize = 1024;
            int totalRead = 0;
            byte[] buffer = new byte[bufferSize];
            ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(sz, bufferSize));
            int countRead = inputStream.read(buffer);
            while (countRead > 0) {
                data.write(buffer, 0, countRead);
                totalRead += countRead;
                countRead = inputStream.read(buffer);
            }
            this.buffer = data.toByteArray();
            this.bufferOffset = 0;
            // totalRead equals the array length, so offset 0 and this length describe the whole
            // buffer for later clones.
            this.bufferLength = totalRead;
            searcher = new CompiledIndexInterpreter(this.buffer, applicationID, API_key);
            this.clazz = clazz;
            cache = new ArrayList<>();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Typo tolerance changes which entries match, so cached results are dropped.
     */
    public void setMinWordSizeForApprox(int oneTypo, int twoTypo) {
        searcher.setMinWordSizeForApprox(oneTypo, twoTypo);
        cache.clear();
    }

    /**
     * Cached results are dropped after the highlight tags change.
     */
    public void setHighlightPrefixSuffix(String prefix, String suffix) {
        searcher.setHighlightPrefixSuffix(prefix, suffix);
        cache.clear();
    }

    /**
     * Flattens the hit's matched prefixes and words into arrays for the interpreter, then grades
     * the match. With 2 prefixes and 1 word, queryWordsMatched 3 gives FULL_MATCH, 1 gives
     * PARTIAL_MATCH and 0 gives NO_MATCH; with both lists empty, 0 matched equals 0 expected and
     * gives FULL_MATCH.
     */
    public HighlightResult highlight(String highlightedText, Hit<T> hit) {
        String[] matchedPrefixesStrings = new String[hit.matchedPrefixes.size()];
        for (int i = 0; i < hit.matchedPrefixes.size(); ++i) {
            matchedPrefixesStrings[i] = hit.matchedPrefixes.get(i);
        }
        String[] matchedWordsStrings = new String[hit.matchedWords.size()];
        for (int i = 0; i < hit.matchedWords.size(); ++i) {
            matchedWordsStrings[i] = hit.matchedWords.get(i);
        }
        InterpreterHighlightResult res = searcher.highlight(highlightedText, matchedPrefixesStrings, matchedWordsStrings,hit._matchedWordSequence);
        HighlightResult.Level lev = (res.queryWordsMatched > 0) ? HighlightResult.Level.PARTIAL_MATCH : HighlightResult.Level.NO_MATCH;
        if (res.queryWordsMatched == matchedPrefixesStrings.length + matchedWordsStrings.length) {
            lev = HighlightResult.Level.FULL_MATCH;
        }
        return new HighlightResult(res.highlightedText, lev, res.queryWordsMatched);
    }

    /**
     * Same grading as highlight, but the interpreter cuts the text to a snippet of at most
     * maxNbWords words.
     */
    public HighlightResult computeHighlightedSnippet(String highlightedText, Hit<T> hit, int maxNbWords) {
        String[] matchedPrefixesStrings = new String[hit.matchedPrefixes.size()];
        for (int i = 0; i < hit.matchedPrefixes.size(); ++i) {
            matchedPrefixesStrings[i] = hit.matchedPrefixes.get(i);
        }
        String[] matchedWordsStrings = new String[hit.matchedWords.size()];
        for (int i = 0; i < hit.matchedWords.size(); ++i) {
            matchedWordsStrings[i] = hit.matchedWords.get(i);
        }
        InterpreterHighlightResult res = searcher.computeHighlightedSnippet(highlightedText, matchedPrefixesStrings, matchedWordsStrings, maxNbWords, hit._matchedWordSequence);
        HighlightResult.Level lev = (res.queryWordsMatched > 0) ? HighlightResult.Level.PARTIAL_MATCH : HighlightResult.Level.NO_MATCH;
        if (res.queryWordsMatched == matchedPrefixesStrings.length + matchedWordsStrings.length) {
            lev = HighlightResult.Level.FULL_MATCH;
        }
        return new HighlightResult(res.highlightedText, lev, res.queryWordsMatched);
    }
    
    public int nbEntries() {
        return searcher.nbEntries();
    }

    /**
     * Returns null when the interpreter has no data for entryID or no class was given. For indexes
     * with binary version below 6, legacy entries are also converted using the stored entry name.
     */
    public T getEntry(int entryID) throws IOException, IllegalAccessException, InstantiationException {
        Deserializer input = searcher.getIthEntry(entryID);
        if ((input == null) || (clazz == null)) {
            return null;
        }
        T entry = clazz.newInstance();
        entry.deserialize(input, searcher.getClassVersion());
        if (entry instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
            ((IndexableLegacy)entry).convertFromAlgoliaV1(searcher.getIthEntryName(entryID));
        }
        return entry;
    }

    public String getEntryName(int entryID) throws IOException, IllegalAccessException, InstantiationException {
        return searcher.getIthEntryName(entryID);
    }

    /**
     * Same as getEntry, but looks the entry and its legacy name up by UID.
     */
    public T getEntryByUID(String uid) throws IOException, IllegalAccessException, InstantiationException {
        Deserializer input = searcher.getEntryByUID(uid);
        if ((input == null) || (clazz == null)) {
            return null;
        }
        T entry = clazz.newInstance();
        entry.deserialize(input, searcher.getClassVersion());
        if (entry instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
            ((IndexableLegacy)entry).convertFromAlgoliaV1(searcher.getEntryNameByUID(uid));
        }
        return entry;
    }

    public String getEntryNameByUID(String uid) throws IOException, IllegalAccessException, InstantiationException {
        return searcher.getEntryNameByUID(uid);
    }

    /**
     * Two passes: the first sizes the int array, where POSITION_OF_FIRST_MATCHED_WORD takes two
     * slots, and the second fills it. For example [NUMBER_OF_TYPOS,
     * POSITION_OF_FIRST_MATCHED_WORD, PROXIMITY] gives size 4 and criteria [0, 2, 6, 3]. An
     * unsupported criterion throws before setRankingOrder is called, so the interpreter keeps its
     * previous order and the cache is not cleared.
     */
    public void setRankingOrder(List<RankingCriteria> rankingCriteria) {
        // translate criteria list as integers
        int nb = 0;
        for (int i = 0; i < rankingCriteria.size(); ++i) {
            RankingCriteria crit = rankingCriteria.get(i);
            if (crit == RankingCriteria.POSITION_OF_FIRST_MATCHED_WORD) {
                nb += 2;
            }
            else {
                nb++;
            }
        }
        int[] criteria = new int[nb];
        nb = 0;
        for (int i = 0; i < rankingCriteria.size(); ++i) {
            RankingCriteria crit = rankingCriteria.get(i);
            if (crit == RankingCriteria.NUMBER_OF_TYPOS) {
                criteria[nb++] = 0;
            }
            else if (crit == RankingCriteria.POSITION_OF_FIRST_TYPO) {
                criteria[nb++] = 1;
            }
            else if (crit == RankingCriteria.POSITION_OF_FIRST_MATCHED_WORD) {
                criteria[nb++] = 2;
                criteria[nb++] = 6;
            }
            else if (crit == RankingCriteria.PROXIMITY) {
                criteria[nb++] = 3;
            }
            else if (crit == RankingCriteria.SCORE_INDEXING_TIME) {
                criteria[nb++] = 4;
            }
            else if (crit == RankingCriteria.SCORE_GEO_DISTANCE) {
                criteria[nb++] = 5;
            }
            else {
                throw new UnsupportedOperationException();
            }
        }
        searcher.setRankingOrder(criteria);
        cache.clear();
    }
    
    /**
     * Not synchronized, so another thread can call it while search holds the lock; the interpreter
     * is told to stop and search then returns null.
     */
    public void stop() {
        stop = true;
        searcher.stop();
    }
    
    /**
     * The cache key is query.toString(). Example: key "abc" looks at slot 3 and is served from
     * cache only if slot 3 still holds exactly "abc"; a different three-character query replaces
     * it. A cache hit returns the same SearchResult instance as the earlier call.
     */
    public SearchResult<T> search(SearchQuery query) throws IllegalAccessException, InstantiationException {
        synchronized (this) {
            try {
                stop = false;
                String key = query.toString();

                // the cache keeps one entry per query string length
                if ((cache.size() > key.length()) && (cache.get(key.length()).query.equals(key))) {
                    return cache.get(key.length()).result;
                }

                // Setup tag filters
                int[] ORgroups = null;
                String[] ORtags = null;
                // OR tags are flattened into two parallel arrays, with ORgroups[k] holding the
                // group's index in the original list. Example: [[a, null, b], null, [c]] gives
                // ORtags [a, b, c] and ORgroups [0, 0, 2]; nulls are skipped but the original
                // group indices are kept.
                if (query.getORTags() != null) {
                    // Count the number of tags (ignore null values)
                    int nb = 0;
                    for (int i = 0; i < query.getORTags().size(); ++i) {
                        List<String> orGroup = query.getORTags().get(i);
                        if (orGroup != null) {
                            for (int j = 0; j < orGroup.size(); ++j) {
                                if (orGroup.get(j) != null) {
                                    nb++;
                                }
                            }
                        }
                    }
                    ORtags = new String[nb];
                    ORgroups = new int[nb];
                    // Fill the array (ignore null values)
                    nb = 0;
                    for (int i = 0; i < query.getORTags().size(); ++i) {
                        List<String> orGroup = query.getORTags().get(i);
                        if (orGroup != null) {
                            for (int j = 0; j < orGroup.size(); ++j) {
                                if (orGroup.get(j) != null) {
                                    ORtags[nb] = orGroup.get(j);
                                    ORgroups[nb] = i;
                                    nb++;
                                }
                            }
                        }
                    }
                }
                // Plain tags are compacted the same way, dropping null entries.
                String[] tags = null;
                if (query.getTags() != null) {
                    List<String> tagsList = query.getTags();
                    // Count the number of tags (ignore null values)
                    int nb = 0;
                    for (int i = 0; i < tagsList.size(); ++i) {
                        if (tagsList.get(i) != null) {
                            nb++;
                        }
                    }
                    tags = new String[nb];
                    // Fill the array (ignore null values)
                    nb = 0;
                    for (int i = 0; i < tagsList.size(); ++i) {
                        if (tagsList.get(i) != null) {
                            tags[nb] = tagsList.get(i);
                            nb++;
                        }
                    }
                }

                // Suggest mode is used only when hitsPerPage is 0 and maxHitsToRetrieve is
                // positive, e.g. 0 and 5 asks for 5 suggestions; 0 and 0 falls through to a
                // regular search.
                if ((query.getNbHitsPerPage() == 0) && (query.getMaxHitsToRetrieve() > 0)) {
                    // this is a suggest requested with 'hitsPerPage=0' to set the number of suggestions
                    searcher.setNbHits(query.getMaxHitsToRetrieve());
                    // With any other query string type, no prefix setting is changed and the
                    // interpreter keeps whatever an earlier call set.
                    if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS) {
                        searcher.suggestEnablePrefixOnAllWords(true);
                    }
                    else if (query.getQueryStringType() == SearchQuery.StringQueryType.NO_PREFIX) {
                        searcher.suggestEnablePrefixOnAllWords(false);
                        searcher.suggestEnablePrefixOnLastWord(false);
                    }
                    else if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_LAST_WORD) {
                        searcher.suggestEnablePrefixOnAllWords(false);
                        searcher.suggestEnablePrefixOnLastWord(true);
                    }
                    // Actually we prefer to use the empty query string to avoid searching "null".
                    String queryString = query.getQueryString();
                    if (queryString == null) {
                        queryString = "";
                    }
                    InterpreterHit[] hits;
                    // The geoloc type selects the interpreter call; BOTH passes both the radius
                    // and the bounding box, and any unmatched type searches without geolocation.
                    if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.BOTH) {
                        hits = searcher.suggestBoth(queryString, query.getAroundLatitude(), query.getAroundLongitude(), query.getAroundRadius(), tags, ORgroups, ORtags, query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude());
                    }
                    else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.AROUND_LOC) {
                        hits = searcher.suggestAround(queryString, query.getAroundLatitude(), query.getAroundLongitude(), query.getAroundRadius(), tags, ORgroups, ORtags);
                    }
                    else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.INSIDE_BOUNDING_BOX) {
                        hits = searcher.suggestBoundingBox(queryString, query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude(), tags, ORgroups, ORtags);
                    }
                    else {
                        hits = searcher.suggest(queryString, tags, ORgroups, ORtags);
                    }
                    // A stopped search returns before building or caching a result.
                    if (stop) {
                        return null; // indicate that we stopped
                    }
                    SearchResult<T> res = new SearchResult<>(hits.length);
                    int classVersion = searcher.getClassVersion();
                    // Hits without user data, or searched with no class, keep a null object but
                    // still carry scores and match data for highlighting.
                    for (InterpreterHit hit : hits) {
                        if ((hit.userData == null) || (clazz == null)) {
                            res.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance, hit.firstApproxPosition, null, hit.matchedWords, hit.matchedPrefixes, hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence, hit.nbExactWords));
                        } else {
                            T object = clazz.newInstance();
                            object.deserialize(hit.userData, classVersion);
                            if (object instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
                                ((IndexableLegacy)object).convertFromAlgoliaV1(hit.content);
                            }
                            res.hits.add(new Hit<>(hit.score, hit.distance, hit.geoDistance, hit.firstApproxPosition, object, hit.matchedWords, hit.matchedPrefixes, hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence, hit.nbExactWords));
                        }
                    }
                    // The cache grows with placeholders until index key.length exists, e.g. from
                    // size 2 to size 6 for a five-character key, then that slot is overwritten.
                    while (cache.size() < key.length() + 1) {
                        cache.add(new CacheEntry<T>("", null));
                    }
                    cache.get(key.length()).query = key;
                    cache.get(key.length()).result = res;
                    return res;
                }
                else {
                    // this is a regular search
                    if (query.getMaxHitsToRetrieve() == 0) {
                        searcher.setLimitSearchQuery(false);
                    }
                    else {
                        searcher.setLimitSearchQuery(true);
                        searcher.setNbHits(query.getMaxHitsToRetrieve());
                    }
                    if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS) {
                        searcher.searchEnablePrefixOnAllWords(true);
                    }
                    else if (query.getQueryStringType() == SearchQuery.StringQueryType.NO_PREFIX) {
                        searcher.searchEnablePrefixOnAllWords(false);
                        searcher.searchEnablePrefixOnLastWord(false);
                    }
                    else if (query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_LAST_WORD) {
                        searcher.searchEnablePrefixOnAllWords(false);
                        searcher.searchEnablePrefixOnLastWord(true);
                    }
                    // Actually we prefer to use the empty query string to avoid searching "null".
                    String queryString = query.getQueryString();
                    if (queryString == null) {
                        queryString = "";
                    }
                    // Actually perform search
                    InterpreterSearchResult response;
                    // The same geoloc dispatch as suggest mode, but paged with hitsPerPage and the
                    // page number.
                    if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.BOTH) {
                        response = searcher.searchBoth(queryString, query.getAroundLatitude(), query.getAroundLongitude(), query.getAroundRadius(), query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, ORgroups, ORtags, query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude());
                    }
                    else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.AROUND_LOC) {
                        response = searcher.searchAround(queryString, query.getAroundLatitude(), query.getAroundLongitude(), query.getAroundRadius(), query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, ORgroups, ORtags);
                    }
                    else if (query.getGeolocQueryType() == SearchQuery.GeolocQueryType.INSIDE_BOUNDING_BOX) {
                        response = searcher.searchBoundingBox(queryString, query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude(), query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, ORgroups, ORtags);
                    }
                    else {
                        response = searcher.search(queryString, query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, ORgroups, ORtags);
                    }
                    // As in suggest mode, a stopped search is neither returned nor cached.
                    if (stop) {
                        return null; // indicate that we stopped
                    }
                    SearchResult<T> res = new SearchResult<>(response.hits.length);
                    int classVersion = searcher.getClassVersion();
                    // Conversion and caching below mirror the suggest branch, but read the hits
                    // from the interpreter's search response.
                    for (InterpreterHit hit : response.hits) {
                        if ((hit.userData == null) || (clazz == null)) {
                            res.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance, hit.firstApproxPosition, null, hit.matchedWords, hit.matchedPrefixes, hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence, hit.nbExactWords));
                        } else {
                            T object = clazz.newInstance();
                            object.deserialize(hit.userData, classVersion);
                            if (object instanceof IndexableLegacy && searcher.getBinaryVersion() < 6) {
                                ((IndexableLegacy)object).convertFromAlgoliaV1(hit.content);
                            }
                            res.hits.add(new Hit<T>(hit.score, hit.distance, hit.geoDistance, hit.firstApproxPosition, object, hit.matchedWords, hit.matchedPrefixes, hit.proximityDistance, hit.firstMatchedWord, hit.matchedWordSequence, hit.nbExactWords));
                        }
                    }
                    while (cache.size() < key.length() + 1) {
                        cache.add(new CacheEntry<T>("", null));
                    }
                    cache.get(key.length()).query = key;
                    cache.get(key.length()).result = res;
                    return res;
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This is the version passed to every deserialize call in this class.
     */
    public int getObjectsClassVersion() {
        return searcher.getClassVersion();
    }
}
