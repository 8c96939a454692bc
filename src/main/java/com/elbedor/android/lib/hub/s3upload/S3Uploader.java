/*
 * Uploads a stream to an S3 bucket with an HTTPS PUT signed by an HMAC-SHA1 Authorization header,
 * either blocking or on an AsyncTask that reports through Volley listeners. The blocking upload
 * gets its headers from getHeaders, streams the body, and packs the status, body text and last
 * header values into a NetworkResponse. The background variant maps that result, or any exception,
 * to a success callback or to a Volley error chosen by status code.
 */
package com.elbedor.android.lib.hub.s3upload;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class S3Uploader
{//class S3Uploader

	/**
	 * Used both as the request method and as the first line of the signed string, so the two
	 * always agree.
	 */
	private final static String METHOD = "PUT";

	private final String accessKey;

	private final String secretKey;

	public S3Uploader(String accessKey, String secretKey)
	{//S3Uploader
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}//S3Uploader

	/**
	 * Returns at once; onPostExecute later calls one listener on the main thread, and either
	 * listener may be null to skip that outcome.
	 */
	public void upload(final String bucket, final String path, final InputStream inputStream, final Response.Listener<String> listener, final Response.ErrorListener errorListener)
	{//upload
		AsyncTask<Void, Void, NetworkResponse> asyncTask = new AsyncTask<Void, Void, NetworkResponse>()
		{//asyncTask
			@Override
			protected NetworkResponse doInBackground(Void... params)
			{//doInBackground
				try
				{
					return upload(bucket, path, inputStream);
				}
				catch (Throwable e)
				{
					String s = e.toString();
					// Any failure becomes a status-0 response whose body is the exception text,
					// which onPostExecute sends to NetworkError because 0 matches no other branch.
					return new NetworkResponse(0, s.getBytes(), null, false);
				}
			}//doInBackground

			@Override
			protected void onPostExecute(NetworkResponse result)
			{//onPostExecute

				// Only exactly 200 counts as success; a 201 or a 304, for example, falls through
				// to the last branch and is reported as a NetworkError.
				if (result.statusCode == 200)
				{//if
					if (listener != null)
					{//if
						listener.onResponse(result.data != null ? new String(result.data) : null);
					}//if
				}//if
				else if ((result.statusCode >= 400) && (result.statusCode < 500))
				{//else if
					if (errorListener != null)
					{//if
						errorListener.onErrorResponse(new ClientError(result));
					}//if
				}//else if
				else if (result.statusCode >= 500)
				{//else if
					if (errorListener != null)
					{//if
						errorListener.onErrorResponse(new ServerError(result));
					}//if
				}//else if
				else
				{//else
					if (errorListener != null)
					{//if
						errorListener.onErrorResponse(new NetworkError(result));
					}//if
				}//else
			}//onPostExecute
		};//asyncTask
		// Runs on the shared thread pool rather than the serial default executor, so several
		// uploads can run at once.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}//upload

	/**
	 * Blocks until the server answers, so it must not run on the main thread; it closes the
	 * caller's input stream in every case and throws on signing or I/O failures.
	 */
	public NetworkResponse upload(String bucket, String path, InputStream inputStream) throws NoSuchAlgorithmException, InvalidKeyException, IOException
	{//upload
		HttpURLConnection httpURLConnection = null;
		OutputStream out = null;
		BufferedReader in = null;
		NetworkResponse response = null;
		try
		{//try
			// The path is appended as already encoded, so the caller must pass a URL-safe path;
			// for path dir/f.jpg the URI path becomes /dir/f.jpg.
			Uri uri = new Uri.Builder()
					.scheme("https")
					.authority(bucket + ".s3.amazonaws.com")
					.appendEncodedPath(path)
					.build();
			Map<String, String> headers = getHeaders(uri, bucket, new Date());
			httpURLConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestMethod(METHOD);
			for (String key : headers.keySet())
			{//for
				httpURLConnection.setRequestProperty(key, headers.get(key));
			}//for
			// Method and headers must be set before this call, which starts the request.
			out = httpURLConnection.getOutputStream();

			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = inputStream.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			out.flush();
			out.close();
			// Nulling the reference keeps the outer finally from closing the stream a second time.
			out = null;

			int code = httpURLConnection.getResponseCode();
			String responseString = "";
			// Bodies of responses below 400 come from the input stream, and others from the error
			// stream; every line gets a trailing newline, so a one-line body comes back ending in
			// one.
			try
			{
				in = new BufferedReader(new InputStreamReader(code < 400
						? httpURLConnection.getInputStream()
						: httpURLConnection.getErrorStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
				responseString = sb.toString();
			}
			catch (Throwable e)
			{
				// an unreadable response body is reported as an empty one
			}
			finally
			{
				if (in != null)
				{
					in.close();
					in = null;
				}
			}

			// A header can repeat, so only its last value is kept; the map may also hold the null
			// key HttpURLConnection uses for the status line, which HashMap accepts.
			Map<String, List<String>> map = httpURLConnection.getHeaderFields();

			Map<String, String> stringMap = new HashMap<>();
			for (Map.Entry<String, List<String>> entry : map.entrySet())
			{
				String key = entry.getKey();
				List<String> value = entry.getValue();
				if (!value.isEmpty())
				{
					stringMap.put(key, value.get(value.size() - 1));
				}
			}

			response = new NetworkResponse(code, responseString.getBytes(), stringMap, false);
			return response;
		}//try
		finally
		{//finally


			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
			if (httpURLConnection != null)
			{
				httpURLConnection.disconnect();
			}
			if (inputStream != null)
			{
				inputStream.close();
			}
		}//finally
	}//upload

	/**
	 * Return a map of request headers, including the security headers for Amazon S3.
	 *
	 * @param uri    to sign
	 * @param bucket of the upload, may be null
	 * @param date   of request
	 * @return a map of request headers for Amazon S3
	 */
	private Map<String, String> getHeaders(Uri uri, String bucket, Date date) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
	{//getHeaders
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/octet-stream");
		String canonicalizedAmzHeadersString = getAmzHeaderString(headers);
		// For bucket b and URI path /dir/f.jpg, the signed resource is /b/dir/f.jpg.
		String path = bucket == null ? uri.getPath() : "/" + bucket + uri.getPath();
		String contentMD5 = headers.get("Content-MD5");
		String contentType = headers.get("Content-Type");
		String dateString = encodeDateAsRFC822(date);
		StringBuilder signBuffer = new StringBuilder();
		// The fields are newline-separated in a fixed order, and an absent one is left empty but
		// keeps its newline, because S3 rebuilds the same string to check the signature.
		signBuffer.append(METHOD + '\n')
				.append(contentMD5 == null ? "" : contentMD5).append('\n')
				.append(contentType == null ? "" : contentType).append('\n')
				.append(dateString == null ? "" : dateString).append('\n')
				.append(canonicalizedAmzHeadersString)
				.append(path);
		String sign = encodeBase64(encodeHmacSha1(signBuffer.toString()));
		headers.put("Authorization", "AWS " + accessKey + ":" + sign);
		// The Date header carries exactly the string that was signed; any other value would make
		// the signature mismatch.
		headers.put("Date", dateString);
		return headers;
	}//getHeaders

	/**
	 * Lowercases names, joins values whose names collide after lowercasing with commas, and orders
	 * the lines by name through the TreeMap, each as name:value plus a newline; it returns an
	 * empty string when nothing matches.
	 */
	private String getAmzHeaderString(Map<String, String> headers)
	{//getAmzHeaderString
		Map<String, String> foundHeaders = new TreeMap<String, String>();

		// Find all headers starting with "x-amz"
		for (Map.Entry<String, String> entry : headers.entrySet())
		{
			String key = entry.getKey().toLowerCase();
			if (key.startsWith("x-amz"))
			{
				String value = entry.getValue();
				String existingValue = foundHeaders.get(key);
				if (existingValue != null)
				{
					value = existingValue + "," + value;
				}
				foundHeaders.put(key, value);
			}
		}

		// Add all "x-amz" headers in lexicographical order

		StringBuilder canonicalizedAmzHeaders = new StringBuilder();
		for (Map.Entry<String, String> entry : foundHeaders.entrySet())
		{
			canonicalizedAmzHeaders.append(entry.getKey()).append(":").append(entry.getValue()).append('\n');
		}
		return canonicalizedAmzHeaders.toString();
	}//getAmzHeaderString

	private String encodeDateAsRFC822(Date date)
	{//encodeDateAsRFC822
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		// GMT and US names keep the result independent of the device's time zone and language.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateString = sdf.format(date);
		return dateString;
	}//encodeDateAsRFC822

	private byte[] encodeHmacSha1(String string) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
	{//encodeHmacSha1
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
		byte[] bytes = mac.doFinal(string.getBytes("UTF-8"));
		return bytes;
	}//encodeHmacSha1

	private String encodeBase64(byte[] bytes)
	{//encodeBase64
		// NO_WRAP keeps the Base64 text on one line, since a line break inside the Authorization
		// header would break it.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}//encodeBase64
}//class S3Uploader
