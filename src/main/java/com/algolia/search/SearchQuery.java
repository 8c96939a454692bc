package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on an offline index: query string, pagination, tag filters and geo filters.
 */
public class SearchQuery {
	/** How the words of the query string may match indexed words. */
	public enum StringQueryType {
		PREFIX_ON_ALL_WORDS,
		PREFIX_ON_LAST_WORD,
		NO_PREFIX
	}

	/** Which geo filter the query uses. */
	public enum GeolocQueryType {
		NO_GEOLOC,
		AROUND_LOC,
		INSIDE_BOUNDING_BOX,
		BOTH
	}

	private String queryString;
	private StringQueryType queryStringType = StringQueryType.PREFIX_ON_ALL_WORDS;
	private int pageToRetrieve = 0;
	private int nbHitsPerPage = 10;
	private int maxHitsToRetrieve = 0;
	private List<String> tags;
	private List<List<String>> orTags;
	private GeolocQueryType geolocQueryType = GeolocQueryType.NO_GEOLOC;
	private float aroundLatitude;
	private float aroundLongitude;
	private int aroundRadius;
	private float p1Latitude;
	private float p1Longitude;
	private float p2Latitude;
	private float p2Longitude;

	public SearchQuery() {
	}

	public SearchQuery(String queryString) {
		setQueryString(queryString);
	}

	/** Sets the query string; every word may match as a prefix. */
	public SearchQuery setQueryString(String queryString) {
		return setQueryString(queryString, StringQueryType.PREFIX_ON_ALL_WORDS);
	}

	public SearchQuery setQueryString(String queryString, StringQueryType type) {
		this.queryString = queryString;
		this.queryStringType = type;
		return this;
	}

	/**
	 * @param page the page to retrieve (0 first)
	 * @param hitsPerPage the number of hits per page (0 for a suggest of getMaxHitsToRetrieve() hits)
	 */
	public SearchQuery setPagination(int page, int hitsPerPage) {
		this.pageToRetrieve = page;
		this.nbHitsPerPage = hitsPerPage;
		return this;
	}

	/** Limits the number of hits computed by the query (0: no limit). */
	public SearchQuery setMaxHitsToRetrieve(int maxHitsToRetrieve) {
		this.maxHitsToRetrieve = maxHitsToRetrieve;
		return this;
	}

	/** Adds a group of tags: a hit must have at least one tag of each group. */
	public SearchQuery addORTagsFilter(List<String> orTags) {
		if (this.orTags == null) {
			this.orTags = new ArrayList<List<String>>();
		}
		this.orTags.add(orTags);
		return this;
	}

	/** Adds a tag every hit must have. */
	public SearchQuery addTagFilter(String tag) {
		if (this.tags == null) {
			this.tags = new ArrayList<String>();
		}
		this.tags.add(tag);
		return this;
	}

	/** Restricts the hits to a circle around a point (radius in meters). */
	public SearchQuery setGeolocQuery(float latitude, float longitude, int radius) {
		this.aroundLatitude = latitude;
		this.aroundLongitude = longitude;
		this.aroundRadius = radius;
		if (geolocQueryType == GeolocQueryType.INSIDE_BOUNDING_BOX || geolocQueryType == GeolocQueryType.BOTH) {
			geolocQueryType = GeolocQueryType.BOTH;
		} else {
			geolocQueryType = GeolocQueryType.AROUND_LOC;
		}
		return this;
	}

	/** Restricts the hits to the bounding box having the two points as opposite corners. */
	public SearchQuery setGeolocQuery(float p1Latitude, float p1Longitude, float p2Latitude, float p2Longitude) {
		this.p1Latitude = p1Latitude;
		this.p1Longitude = p1Longitude;
		this.p2Latitude = p2Latitude;
		this.p2Longitude = p2Longitude;
		if (geolocQueryType == GeolocQueryType.AROUND_LOC || geolocQueryType == GeolocQueryType.BOTH) {
			geolocQueryType = GeolocQueryType.BOTH;
		} else {
			geolocQueryType = GeolocQueryType.INSIDE_BOUNDING_BOX;
		}
		return this;
	}

	public String getQueryString() {
		return queryString;
	}

	public StringQueryType getQueryStringType() {
		return queryStringType;
	}

	public int getPageToRetrieve() {
		return pageToRetrieve;
	}

	public int getNbHitsPerPage() {
		return nbHitsPerPage;
	}

	public int getMaxHitsToRetrieve() {
		return maxHitsToRetrieve;
	}

	public List<String> getTags() {
		return tags;
	}

	public List<List<String>> getORTags() {
		return orTags;
	}

	public GeolocQueryType getGeolocQueryType() {
		return geolocQueryType;
	}

	public float getAroundLatitude() {
		return aroundLatitude;
	}

	public float getAroundLongitude() {
		return aroundLongitude;
	}

	public int getAroundRadius() {
		return aroundRadius;
	}

	public float getP1Latitude() {
		return p1Latitude;
	}

	public float getP1Longitude() {
		return p1Longitude;
	}

	public float getP2Latitude() {
		return p2Latitude;
	}

	public float getP2Longitude() {
		return p2Longitude;
	}

	/** Describes every parameter of the query (the searcher caches results by this key). */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("query=").append(queryString).append("&type=").append(queryStringType)
				.append("&page=").append(pageToRetrieve).append("&hitsPerPage=").append(nbHitsPerPage)
				.append("&maxHits=").append(maxHitsToRetrieve).append("&tags=").append(tags)
				.append("&orTags=").append(orTags).append("&geo=").append(geolocQueryType);
		if (geolocQueryType == GeolocQueryType.AROUND_LOC || geolocQueryType == GeolocQueryType.BOTH) {
			sb.append("&around=").append(aroundLatitude).append(',').append(aroundLongitude).append(',').append(aroundRadius);
		}
		if (geolocQueryType == GeolocQueryType.INSIDE_BOUNDING_BOX || geolocQueryType == GeolocQueryType.BOTH) {
			sb.append("&box=").append(p1Latitude).append(',').append(p1Longitude).append(',')
					.append(p2Latitude).append(',').append(p2Longitude);
		}
		return sb.toString();
	}
}
