/*
 * Sends a request to the hub through Volley and hands a parsed response to a listener. The URL is
 * the hub URI for the service and path plus query parameters. The headers depend on flags chosen
 * at construction. The JSON body is the request object itself, serialized by a shared Gson.
 * Response and error bodies are parsed into the response class, and parsed errors are wrapped in
 * ElbedorHubException. When paging internally, the same object adds itself back to its queue while
 * next-page parameters come back, merging each page into the first response. The listener then
 * fires once with the merged result. An inner retry policy resends once after a 403 token error or
 * a 5xx error.
 */
package com.elbedor.android.lib.hub.requests;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.json.NoDefaultConstructorWarningTypeAdapterFactory;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorHub.HubUserInfo;
import com.elbedor.android.lib.hub.ElbedorHub.Service;
import com.elbedor.android.lib.hub.entities.HubError;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventAttribute;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.exceptions.ElbedorHubException;
import com.elbedor.android.lib.hub.responses.MessageResponse;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse.ErrorListDeserializer;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse.PaginationInfo;
import com.elbedor.android.lib.poi.entities.UserPlace;
import com.elbedor.android.lib.tour.viator.responses.ViatorProductsResponse;

import io.gsonfire.DateSerializationPolicy;
import io.gsonfire.GsonFireBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ElbedorHubRequest<ResponseType extends ElbedorHubResponse> extends Request<ResponseType> {

	/**
	 * Built lazily by getGson and shared by every request and response parse in the process.
	 */
	private static Gson gson;
	protected static final String HEADER_USERAGENT_KEY = "User-Agent";
	protected static final String HEADER_USERAGENT_VALUE_TEMPLATE = "%1$s";
	protected static final String HEADER_ACCEPTLANGUAGE_KEY = "Accept-Language";
	protected static final String HEADER_ACCEPTLANGUAGE_VALUE_TEMPLATE = "%1$s, %2$s";
	protected static final String HEADER_INTERFACELANGUAGE_KEY = "Elbedor-Interface-Language";
	protected static final String HEADER_INTERFACELANGUAGE_VALUE_TEMPLATE = "%1$s";
	protected static final String HEADER_AUTHORIZATION_KEY = "Authorization";
	protected static final String HEADER_AUTHORIZATION_VALUE_ACCESS_TOKEN_TEMPLATE = "Bearer %1$s";
	protected static final String HEADER_AUTHORIZATION_VALUE_REFRESH_TOKEN_TEMPLATE = "Refresh %1$s";
	protected static final String HEADER_DEVICETOKEN_KEY = "Elbedor-Device-Token";
	protected static final String HEADER_APPINSTALLATIONTOKEN_KEY = "Elbedor-AppInstallation-Token";
	protected static final String HEADER_ISGUIDE_KEY = "Elbedor-Is-Guide";
	
	/**
	 * Only requests to Service.HUB that send an Authorization header treat this status as a token
	 * retry case in RetryPolicy.retry.
	 */
	protected static final int HTTP_STATUS_CODE_AUTHTOKEN_INVALID = 403;
	
	protected ElbedorHub hub;
	private Service service;
	private Uri baseUri;
	
	private Class<ResponseType> responseTypeClass;
	private Response.Listener<ResponseType> listener;
	
	/**
	 * These three flags decide which token headers getHeaders adds. If a wanted token is missing,
	 * getHeaders throws AuthFailureError and the request is not sent.
	 */
	private boolean haveAuthorizationHeader;
	private boolean haveDeviceTokenHeader;
	private boolean haveAppInstallationTokenHeader;
	
	/**
	 * This paging state lives on the request object and survives each time it is added back to the
	 * queue. pageCount counts delivered pages, paginationParams holds the next page's query
	 * parameters, and previousResponse collects the merged pages.
	 */
	private boolean handlePagingInternally;
	private int pageCount;
	private Map<String, Object> paginationParams;
	private ResponseType previousResponse;
	
	/**
	 * Summed over all pages when paging internally, otherwise the last response's time.
	 */
	private long networkTimeMS;
	
	/**
	 * Captured in setRequestQueue so deliverResponse can add this request back for the next page.
	 * If it stays null, paging stops after the first page.
	 */
	private RequestQueue requestQueue;
	/**
	 * Null unless setExpectedUserId was called; when set, the Authorization header is refused for
	 * any other user id.
	 */
	private Long expectedUserId;
	
	protected static synchronized Gson getGson() {
		if (gson == null) {
			com.google.gson.GsonBuilder builder = new GsonFireBuilder()
			.dateSerializationPolicy(DateSerializationPolicy.unixTimeSeconds)
			.registerPostProcessor(AuthRequestWithCredentials.class, new AuthRequestWithCredentials.GsonPostProcessor())
			.registerPostProcessor(HubPlace.class, new HubPlace.GsonPostProcessor())
			.registerPostProcessor(UserPlace.class, new UserPlace.GsonPostProcessor())
			.registerPostProcessor(MessageResponse.class, new MessageResponse.GsonPostProcessor())
			.registerPostProcessor(HubMessage.class, new HubMessage.GsonPostProcessor())
			.registerPostProcessor(ViatorProductsResponse.class, new ViatorProductsResponse.GsonPostProcessor()
					)
			.createGsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(new TypeToken<Collection<HubEventAttribute>>() {}.getType(), new HubEvent.AttributeSerializer())
			.registerTypeAdapter(new TypeToken<PaginationInfo>() {}.getType(), new PaginationInfo.Deserializer())
			.registerTypeAdapter(new TypeToken<Collection<HubError>>() {}.getType(), new ErrorListDeserializer())
			.registerTypeAdapterFactory(new NoDefaultConstructorWarningTypeAdapterFactory())
			;
			
			gson = builder.create();
		}
		return gson;
	}
	
	
	/**
	 * These shorter constructors all end in the last one, filling in defaults: a timeout of
	 * DEFAULT_TIMEOUT_MS, all three token headers, and Service.HUB.
	 */
	protected ElbedorHubRequest(int method, String path, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener) {
		this(method, path, responseTypeClass, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, true, true, true);
	}

	protected ElbedorHubRequest(int method, String path, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMS) {
		this(method, path, responseTypeClass, listener, errorListener, timeoutMS, true, true, true);
	}
	
	protected ElbedorHubRequest(int method, String path, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, 
			boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
		this(method, path, responseTypeClass, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, haveAuthorizationHeader, haveDeviceTokenHeader, haveAppInstallationTokenHeader);
	}

	protected ElbedorHubRequest(Service service, int method, String path, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, 
			boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
		this(service, method, path, responseTypeClass, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, haveAuthorizationHeader, haveDeviceTokenHeader, haveAppInstallationTokenHeader);
	}
	
	protected ElbedorHubRequest(int method, String path, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMS,
			boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
		this(Service.HUB, method, path, responseTypeClass, listener, errorListener, timeoutMS, haveAuthorizationHeader, haveDeviceTokenHeader, haveAppInstallationTokenHeader);
	}
	
	protected ElbedorHubRequest(Service service, int method, String path, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMS,
			boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
		// No URL is passed to Volley because getUrl is overridden and builds the URL on each call,
		// so pagination parameters set later are picked up.
		super(method, null, errorListener);
		this.service = service;
		this.hub = ElbedorHub.getInstance();
		// The base URI is fixed once here from the service and path. Only query parameters vary
		// between pages.
		this.baseUri = (this.hub == null) ? Uri.EMPTY : this.hub.getUri(service, path);
		this.responseTypeClass = responseTypeClass;
		this.listener = listener;
		this.haveAuthorizationHeader = haveAuthorizationHeader;
		this.haveDeviceTokenHeader = haveDeviceTokenHeader;
		this.haveAppInstallationTokenHeader = haveAppInstallationTokenHeader;

		// The policy is an inner class, so its retry decisions can read this request's service and
		// haveAuthorizationHeader.
		setRetryPolicy(new RetryPolicy(timeoutMS));
		
		// per default, handle paging here
		handlePagingInternally = true;
		pageCount = 0;
		networkTimeMS = 0;
		
		// Only POST and GET are logged by name; any other method is logged as its numeric value.
		Logger.i("ElbedorHubRequest", ((method == Method.POST) ? "POST" : ((method == Method.GET) ? "GET" : method)) + ": " + baseUri);
	}
	
	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Kept so deliverResponse can re-queue this same object for follow-up pages.
		this.requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}
	
	public void setListener(Response.Listener<ResponseType> listener) {
		this.listener = listener;
	}
	
	protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {
		addAuthorizationHeader(headers, hub.getHubUserInfo());
	}
	
	/**
	 * Checks the token first and then the expected user, so a missing token is reported before a
	 * user mismatch.
	 */
	void addAuthorizationHeader(Map<String, String> headers, HubUserInfo hubUserInfo) throws AuthFailureError {
		if (hubUserInfo == null || StringHelper.isEmpty(hubUserInfo.accessToken)) {
			throw new AuthFailureError("Could not get an access token");
		}
		
		if (expectedUserId != null && expectedUserId != hubUserInfo.userId) {
			throw new AuthFailureError("userId different from expected userId (" + hubUserInfo.userId + "!=" + expectedUserId + ")");
		}
		
		// For example, an access token "abc" gives the header "Bearer abc".
		headers.put(HEADER_AUTHORIZATION_KEY, String.format(HEADER_AUTHORIZATION_VALUE_ACCESS_TOKEN_TEMPLATE, hubUserInfo.accessToken));
	}

	protected void addUserAgentHeader(Map<String, String> headers) {
		headers.put(HEADER_USERAGENT_KEY, String.format(HEADER_USERAGENT_VALUE_TEMPLATE, hub.getUserAgent()));		
	}
	
	protected void addLanguageHeaders(Map<String, String> headers) {
		Language l = DeviceHelper.getCurrentLanguage();
		// Joins language and locale with a comma; for instance, lang "de" and locale "de-DE" would
		// give "de, de-DE".
		headers.put(HEADER_ACCEPTLANGUAGE_KEY, String.format(HEADER_ACCEPTLANGUAGE_VALUE_TEMPLATE, l.getLang(), l.getLocale()));
		headers.put(HEADER_INTERFACELANGUAGE_KEY, String.format(HEADER_INTERFACELANGUAGE_VALUE_TEMPLATE, l.getUiLang()));
	}
	
	protected void addIsGuideHeader(Map<String, String> headers) {
		// Sends the literal text "true" or "false".
		headers.put(HEADER_ISGUIDE_KEY, ElbedorBuildConfig.isGuideApp() ? "true" : "false");
	}

	protected void addDeviceTokenHeader(Map<String, String> headers) throws AuthFailureError {
		String deviceToken = hub.getDeviceToken();
		// Throwing here, instead of leaving the header out, makes Volley fail the request rather
		// than send it without the token.
		if (StringHelper.isEmpty(deviceToken)) {
			throw new AuthFailureError("Could not get a deviceToken");
		}
		
		headers.put(HEADER_DEVICETOKEN_KEY, deviceToken);
	}
	
	protected void addAppInstallationTokenHeader(Map<String, String> headers) throws AuthFailureError {
		String appInstallationToken = hub.getAppInstallationToken();
		// Same rule as the device token: an empty token fails the request before sending.
		if (StringHelper.isEmpty(appInstallationToken)) {
			throw new AuthFailureError("Could not get an appInstallationToken");
		}
		else {
			headers.put(HEADER_APPINSTALLATIONTOKEN_KEY, appInstallationToken);
		}
	}
	
	@Override
	public String getUrl() {
		// When getGetParams returns a map, pagination entries are put into that same map and
		// overwrite equal keys. Subclasses should therefore return a new map on each call.
		Map<String, Object> params = getGetParams();
		if (paginationParams != null && !paginationParams.isEmpty()) {
			if (params != null) {
				// request-specific GET params
				params.putAll(paginationParams);
			}
			else {
				// generic paging GET params
				params = paginationParams;
			}
		}
		
		if (params == null || params.isEmpty()) {
			return baseUri.toString();
		}
		else {
			Uri.Builder builder = baseUri.buildUpon();
			Set<Entry<String, Object>> entries = params.entrySet();
			String key;
			Object value;
			for (Entry<String, Object> entry : entries) {
				key = entry.getKey();
				value = entry.getValue();
				// A collection value becomes repeated bracketed keys, so "ids" with [3, 7] gives
				// ids[]=3&ids[]=7. A null non-collection value is sent as the text "null".
				if (value != null && value instanceof Collection) {
					Collection<?> values = (Collection<?>) value;
					for (Object singleValue : values) {
						builder.appendQueryParameter(key + "[]", String.valueOf(singleValue));
					}
				}
				else {
					builder.appendQueryParameter(String.valueOf(key), String.valueOf(value));
				}
			}
			return builder.build().toString();
		}
	}
	
	public void setExpectedUserId(long expectedUserId) {
		this.expectedUserId = expectedUserId;
	}
	
	public void setHandlePagingInternally(boolean handlePaginationInternally) {
		this.handlePagingInternally = handlePaginationInternally;
	}
	
	public void setPaginationParams(Map<String, Object> paginationParams) {
		this.paginationParams = paginationParams;
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	public long getNetworkTimeMS() {
		return networkTimeMS;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A new map is built on each call. The common headers come first, then the optional token
		// headers, any of which can throw and abort the request.
		Map<String, String> headers = new HashMap<String, String>();
		
		addUserAgentHeader(headers);
		addLanguageHeaders(headers);
		addIsGuideHeader(headers);
		
		if (haveAuthorizationHeader) {
			addAuthorizationHeader(headers);
		}

		if (haveDeviceTokenHeader) {
			addDeviceTokenHeader(headers);
		}
		
		if (haveAppInstallationTokenHeader) {
			addAppInstallationTokenHeader(headers);
		}
		
		return headers;
	}
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		// The body is this request object's @Expose fields, which are the payload fields declared
		// by each subclass.
		return getGson().toJson(this).getBytes();
	}
	
	@Override
	public String getBodyContentType() {
		return "application/json; charset=" + getParamsEncoding();
	}
	
	/**
	 * Decodes with the charset from the response headers, falling back to UTF-8. A blank body
	 * becomes "{}", so empty replies still give an object. Any parse failure is logged and turned
	 * into null. parseNetworkResponse, parseNetworkError and RetryPolicy.retry all share this
	 * helper.
	 */
	private ResponseType internalParseNetworkResponse(NetworkResponse response) {
		if (response == null) {
			return null;
		}
		else {
			String jsonString;
			try {
				jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				jsonString = new String(response.data);
			}
			
			if (StringHelper.isEmpty(jsonString.trim())) {
				// no json at all - deserialize into an empty object instead of failing
				jsonString = "{}";
			}
			
			try {
				ResponseType parsed = getGson().fromJson(jsonString, responseTypeClass);
				return parsed;
			}
			catch (Throwable e) {
				Logger.e("ElbedorHubRequest.internalParseNetworkResponse()", "Could not parse response:\n" + jsonString, e);
				return null;
			}
		}
	}
	
	@Override
	protected Response<ResponseType> parseNetworkResponse(NetworkResponse response) {
		if (response == null) {
			return null;
		}
		else {
			// Each page passes through here, so the total adds up across pages when paging
			// internally.
			if (handlePagingInternally) {
				// collect network times over all pages
				networkTimeMS += response.networkTimeMs;
			}
			else {
				// single page, take this response's network time
				networkTimeMS = response.networkTimeMs;
			}
			
			ResponseType parsed = internalParseNetworkResponse(response);
			if (parsed != null) {
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
			else {
				// An unparseable body becomes an error whose HubError code is the HTTP status as
				// text, for example "500", with the message "Could not parse JSON".
				return Response.error(new ElbedorHubException(response, new HubError(Integer.toString(response.statusCode), null, "Could not parse JSON", null, null)));
			}
		}
	}
	
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// An ElbedorHubException is passed through unchanged so it is not wrapped twice. Other
		// errors with a body are parsed for hub errors. If the body parses but has no error list,
		// it falls through to Volley's default handling.
		if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null && !(volleyError instanceof ElbedorHubException)) {
			// Let's see if we can pull out a Hub Error
			ResponseType parsedResponse = internalParseNetworkResponse(volleyError.networkResponse);
			if (parsedResponse == null) {
				return new ElbedorHubException(volleyError.networkResponse, new HubError(Integer.toString(volleyError.networkResponse.statusCode), null, "Could not parse JSON", null, null));
			}
			else {
				Collection<HubError> hubErrors = parsedResponse.getErrors();
				if (hubErrors != null) {
					return new ElbedorHubException(volleyError.networkResponse, hubErrors);
				}
			}
		}
		return super.parseNetworkError(volleyError);
	}
	
	@Override
	protected void deliverResponse(ResponseType response) {
		// Trace of two pages: page one returns next parameters {page=2}. It is stored as
		// previousResponse, pageCount becomes 1, and the request is queued again. Page two returns
		// no next parameters, so it is merged into previousResponse, pageCount becomes 2, and the
		// listener receives the merged object once.
		if (handlePagingInternally) {
			if (response != null) {
				paginationParams = response.getNextPageGetParams();
				if (previousResponse != null) {
					previousResponse.mergeWith(response);
				}
				else {
					previousResponse = response;
				}
			}
			else {
				// A null page ends paging; the listener then gets whatever was merged so far,
				// which is null if the first page was null.
				paginationParams = null;
			}
			
			++pageCount;
			
			if (paginationParams != null && !paginationParams.isEmpty() && requestQueue != null) {
				// there are more pages
				setShouldCache(false);
				
				// Every 50th page a tracking exception is logged, so very long paging runs show up
				// in tracking without stopping the loop.
				if ((pageCount % 50) == 0) {
					TrackingManager.getInstance().logException(new IOException(pageCount + " pages for " + this.getClass().getSimpleName() + " already!"));
				}
				
				Logger.i("ElbedorHubRequest.deliverResponse", "adding request for page " + (pageCount + 1) + " of " + this.getClass().getSimpleName());
				requestQueue.add(this);
			}
			else {
				if (listener != null) {
					// this is the last request
					listener.onResponse(previousResponse);
				}
			}
		}
		else {
			// Without internal paging, each delivery is reported as exactly one page and passed
			// straight to the listener.
			pageCount = 1;
			if (listener != null) {
				listener.onResponse(response);
			}
		}
	}
	
	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	/**
	 * Invalidates the access token if the response contains the error code 101.
	 * @return <code>true</code> if a retry should be made, <code>false</code> otherwise
	 */
	protected boolean onAuthorizationTokenRetry(ResponseType response) {
		// The result is true whether or not code 101 was found. A subclass can override this and
		// return false, which makes RetryPolicy.retry rethrow the 403 error instead of resending.
		Collection<HubError> errors = (response != null) ? response.getErrors() : null;
		if (errors != null) {
			for (HubError error : errors) {
				if (error != null && "101".equals(error.getCode())) {
					hub.invalidateAccessToken();
					break;
				}
			}
		}
		
		// the default behavior
		return true;
	}
	
	/**
	 * Hook for subclasses to supply query parameters. Null means none, so only pagination
	 * parameters, if any, are appended.
	 */
	protected Map<String, Object> getGetParams() {
		return null;
	}
	
	/**
	 * Keeps separate counters for 403 token retries and 5xx server retries. Only the server
	 * counter is reported through getCurrentRetryCount, and only 5xx retries lengthen the timeout.
	 */
	protected class RetryPolicy implements com.android.volley.RetryPolicy {

		/**
		 * 5*60*1000 ms is five minutes.
		 */
		public static final int DEFAULT_TIMEOUT_MS = 5*60*1000;
		
		/** The current timeout in milliseconds. */
	    private int mCurrentTimeoutMs;
	    
	    /** The current retry count for server-side errors. */
	    private int mCurrentRetryCount;
	    
	    /** The current retry count for authorization failures. */
	    private int mCurrentTokenRetryCount;

	    /** The maximum number of server-side errors retry attempts. */
	    private final int mMaxNumRetries;
	    
	    /** The maximum number of authorization failure retry attempts. */
	    private final int mMaxNumTokenRetries;

	    /** The backoff multiplier for the policy. */
	    private final float mBackoffMultiplier;

	    /** The default retry counts */
	    static final int DEFAULT_MAX_RETRIES = 1;
	    /**
	     * Since the remaining-attempt checks use <=, a maximum of 1 allows exactly one resend: the
	     * first failure raises the count to 1 (1 <= 1, so retry), and the second raises it to 2
	     * and throws.
	     */
	    static final int DEFAULT_MAX_TOKEN_RETRIES = 1;

	    /** The default backoff multiplier */
	    static final float DEFAULT_BACKOFF_MULT = 1f;
	    
		public RetryPolicy() {
			this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_MAX_TOKEN_RETRIES, DEFAULT_BACKOFF_MULT);
		}
		
		RetryPolicy(int initialTimeoutMs) {
            this(initialTimeoutMs, DEFAULT_MAX_RETRIES, DEFAULT_MAX_TOKEN_RETRIES, DEFAULT_BACKOFF_MULT);
        }

        /**
         * Counters start at zero. The timeout is the only value that changes afterwards, growing
         * on 5xx retries.
         */
        RetryPolicy(int initialTimeoutMs, int maxNumRetries, int maxNumTokenRetries, float backoffMultiplier) {
            mCurrentTimeoutMs = initialTimeoutMs;
            mCurrentRetryCount = 0;
            mCurrentTokenRetryCount = 0;
            mMaxNumRetries = maxNumRetries;
            mMaxNumTokenRetries = maxNumTokenRetries;
            mBackoffMultiplier = backoffMultiplier;
        }
		
		@Override
		public int getCurrentTimeout() {
			return mCurrentTimeoutMs;
		}

		@Override
		public int getCurrentRetryCount() {
			return mCurrentRetryCount;
		}

		/**
		 * Retries the request, either for requesting a new token, or retrying after certain HTTP status codes.
		 */
		@Override
		public void retry(VolleyError error) throws VolleyError {
			if (error == null) {
				return;
			}
			
			// With no network response, such as a timeout, the status is 0, which matches no
			// branch below and so fails at once.
			int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;
			// Returning without throwing tells Volley to resend. On the resend, headers are built
			// again through getHeaders, which reads the current token from the hub.
			if (service == Service.HUB && haveAuthorizationHeader && statusCode == HTTP_STATUS_CODE_AUTHTOKEN_INVALID) {
				mCurrentTokenRetryCount++;
				if (hasTokenAttemptRemaining()) {
					ResponseType response = internalParseNetworkResponse(error.networkResponse);
					if (response == null || !onAuthorizationTokenRetry(response)) {
						// no response or no retry wanted, just fail right away
						throw error;
					}
				}
				else {
					// last attempt, let's fail and be done with it
					throw error;
				}
			}
			else if (statusCode >= 500 && statusCode < 600) {
				// -> Let's retry
				mCurrentRetryCount++;
				if (hasAttemptRemaining()) {
					// The timeout grows by itself times the multiplier, so with the default of 1
					// it doubles: 300000 ms becomes 600000 ms.
					mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
				}
				else {
					// last attempt, let's fail and be done with it
					throw error;
				}
			}
			else {
				// no last attempt, no exponential backoff, just fail right away
				throw error;
			}
		}
		
		boolean hasAttemptRemaining() {
			// Called after the increment, so this is true while the number of failures seen is no
			// more than the maximum.
			return mCurrentRetryCount <= mMaxNumRetries;
		}

		boolean hasTokenAttemptRemaining() {
			// Same <= rule as hasAttemptRemaining, applied to the token retry counter.
			return mCurrentTokenRetryCount <= mMaxNumTokenRetries;
		}
	}
}
