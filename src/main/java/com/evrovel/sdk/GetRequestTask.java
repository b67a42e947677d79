/*
 * Sends one GET through RestHelper.Request on whichever thread runs it, discards the body, and
 * swallows IOExceptions, so tracker hits are never retried.
 */
package com.evrovel.sdk;

import java.io.IOException;

// Sends one GET, a tracker, and ignores the answer.
public class GetRequestTask implements Runnable
{
	private final RestHelper _restHelper;
	private final String _url;

	public GetRequestTask(RestHelper restHelper, String url)
	{
		_restHelper = restHelper;
		_url = url;
	}

	@Override
	public void run()
	{
		try
		{
			_restHelper.Request(_url, null);
		}
		catch (IOException e)
		{
			// a failed tracker is not retried
		}
	}
}
