/*
 * When run, shows the ad in the held activity.
 */
package com.evrovel.sdk;

import android.app.Activity;

public class ShowRunnable implements Runnable
{
	private final NAd _ad;
	private final Activity _activity;

	public ShowRunnable(NAd ad, Activity activity)
	{
		_ad = ad;
		_activity = activity;
	}

	@Override
	public void run()
	{
		_ad.Show(_activity);
	}
}
