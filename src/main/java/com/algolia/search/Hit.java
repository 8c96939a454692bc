package com.algolia.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One hit of a query: the object found and how it matched.
 */
public class Hit<T extends Indexable> {
	/** ranking score of the object in the index */
	public int score;
	/** number of typos */
	public int distance;
	/** distance in meters to the searched location (geo queries) */
	public int geoDistance;
	/** position of the first typo */
	public int firstApproxPosition;
	/** the object found */
	public T userData;
	/** query words matched as whole words */
	public List<String> matchedWords;
	/** query words matched as prefixes */
	public List<String> matchedPrefixes;
	/** distance between the matched words */
	public int proximityDistance;
	/** position of the first matched word in the indexed text */
	public int firstMatchedWord;
	/** number of query words matched exactly */
	public int nbExactWords;
	/** sequence of the matched words (used to highlight) */
	public int[] _matchedWordSequence;

	public Hit(int score, int distance, int geoDistance, int firstApproxPosition, T userData, String[] matchedWords,
			String[] matchedPrefixes, int proximityDistance, int firstMatchedWord, int[] matchedWordSequence, int nbExactWords) {
		this.score = score;
		this.distance = distance;
		this.geoDistance = geoDistance;
		this.firstApproxPosition = firstApproxPosition;
		this.userData = userData;
		this.matchedWords = matchedWords == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(matchedWords));
		this.matchedPrefixes = matchedPrefixes == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(matchedPrefixes));
		this.proximityDistance = proximityDistance;
		this.firstMatchedWord = firstMatchedWord;
		this._matchedWordSequence = matchedWordSequence == null ? new int[0] : matchedWordSequence;
		this.nbExactWords = nbExactWords;
	}
}
