/*
 * Carries a highlighted text with its match level and the count of matched query words; only
 * package code can construct it.
 */
package com.algolia.search;

public class HighlightResult {
	public enum Level {
                NO_MATCH,
                PARTIAL_MATCH,
                FULL_MATCH
        }
	
	public String highlightedText;
	public Level textMatchedLevel;
	public int queryWordsMatched;
	
	HighlightResult(String highlightedText, Level level, int queryWordsMatched) {
		this.highlightedText = highlightedText;
		this.textMatchedLevel = level;
		this.queryWordsMatched = queryWordsMatched;
	}
}
