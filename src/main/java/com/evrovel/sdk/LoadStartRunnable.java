/*
 * When run, tells the ad's listener that loading has started.
 */
package com.evrovel.sdk;

public class LoadStartRunnable implements Runnable
{
	private final NAd _ad;

	public LoadStartRunnable(NAd ad)
	{
		_ad = ad;
	}

	@Override
	public void run()
	{
		_ad._listener.OnLoadStart(_ad);
	}
}
