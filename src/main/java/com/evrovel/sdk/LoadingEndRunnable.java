/*
 * When run, ends the ad's loading, passing the error on failure or null on success.
 */
package com.evrovel.sdk;

public class LoadingEndRunnable implements Runnable
{
	private final NAd _ad;
	private final NError _error;

	public LoadingEndRunnable(NAd ad, NError error)
	{
		_ad = ad;
		_error = error;
	}

	@Override
	public void run()
	{
		_ad.OnLoadingEnd(_error);
	}
}
