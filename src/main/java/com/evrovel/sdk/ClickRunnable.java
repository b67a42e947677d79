/*
 * Reports a click on the held URL to its ad, tagged as coming from the creative.
 */
package com.evrovel.sdk;

public class ClickRunnable implements Runnable
{
	private final NAd _ad;
	private final String _url;

	public ClickRunnable(NAd ad, String url)
	{
		_ad = ad;
		_url = url;
	}

	@Override
	public void run()
	{
		_ad.OnClickMain(_url, ClickSource.Creative);
	}
}
