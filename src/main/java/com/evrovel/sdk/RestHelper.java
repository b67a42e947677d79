/*
 * A blocking HTTP helper built on HttpURLConnection. It also holds the shared thread pool that the
 * SDK uses for every network call.
 */
package com.evrovel.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestHelper
{
	public static long _timeout = 10000;	// ms, for requests and for loading a creative

	/**
	 * A cached pool adds a thread whenever all existing ones are busy, so trackers, bids and
	 * downloads never queue behind each other.
	 */
	public ExecutorService _executor = Executors.newCachedThreadPool();

	/**
	 * Sends a GET, or a POST of the JSON body when it is not null, on the calling thread. Returns
	 * the response body, or null when the server answers without content (204).
	 */
	public byte[] Request(String url, String body) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		// The limit applies separately to connecting and to each read, so one request can take
		// longer than _timeout overall.
		connection.setConnectTimeout((int)_timeout);
		connection.setReadTimeout((int)_timeout);
		try
		{
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream stream = connection.getOutputStream())
				{
					stream.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getResponseCode sends the request. A 204 returns null before any body is read.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
			{
				return null;
			}
			// For error statuses getInputStream throws an IOException, so callers see a failure
			// rather than an error body.
			try (InputStream stream = connection.getInputStream())
			{
				return stream.readAllBytes();
			}
		}
		finally
		{
			// Runs on every path, including thrown exceptions.
			connection.disconnect();
		}
	}
}
