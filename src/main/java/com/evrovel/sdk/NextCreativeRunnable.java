/*
 * When run, advances the ad to its next creative.
 */
package com.evrovel.sdk;

public class NextCreativeRunnable implements Runnable
{
	private final NAd _ad;

	public NextCreativeRunnable(NAd ad)
	{
		_ad = ad;
	}

	@Override
	public void run()
	{
		_ad.NextCreative();
	}
}
