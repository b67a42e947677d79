/*
 * Hands a bid result to its ad. An error ends the ad's loading. Otherwise the bid is stored, the
 * ad becomes ReadyToLoad, and any Load asked for earlier runs now.
 */
package com.evrovel.sdk;

public class BidRunnable implements Runnable
{
	private final NAd _ad;
	private final BidResponse _bid;
	private final NError _error;

	public BidRunnable(NAd ad, BidResponse bid, NError error)
	{
		_ad = ad;
		_bid = bid;
		_error = error;
	}

	@Override
	public void run()
	{
		if (_error != null)
		{
			_ad.OnLoadingEnd(_error);
			return;
		}
		_ad._bid = _bid;
		_ad._state = NAd.ReadyToLoad;
		if (_ad._isLoadScheduled)
		{
			_ad.Load();
		}
	}
}
