package com.algolia.search;

/**
 * Criteria used to rank the hits of a query.
 */
public enum RankingCriteria {
	NUMBER_OF_TYPOS,
	POSITION_OF_FIRST_TYPO,
	POSITION_OF_FIRST_MATCHED_WORD,
	PROXIMITY,
	SCORE_INDEXING_TIME,
	SCORE_GEO_DISTANCE
}
