/*
 * When run, reports a load failure and its error to the ad's listener.
 */
package com.evrovel.sdk;

public class LoadFailRunnable implements Runnable
{
	private final NAd _ad;
	private final NError _error;

	public LoadFailRunnable(NAd ad, NError error)
	{
		_ad = ad;
		_error = error;
	}

	@Override
	public void run()
	{
		_ad._listener.OnLoadFail(_ad, _error);
	}
}
