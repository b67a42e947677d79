/*
 * Posts an ad's bid request to serverUrl + "/bid" on the RestHelper executor and reports the
 * outcome to ad.OnBid, either a parsed BidResponse or an NError. When Bid starts it, OnBidResponse
 * runs on that executor thread. GetEvrovelExtension builds the per-ad ext object with the type,
 * rotation, mute flag and an optional provider pair.
 */
package com.evrovel.sdk;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Bidder
{
	private final String _serverUrl;

	public Bidder(String serverUrl)
	{
		_serverUrl = serverUrl;
	}

	public void Bid(final NAd ad)
	{
		EvrovelPlugin plugin = EvrovelPlugin._instance;
		final RestHelper restHelper = plugin._restHelper;
		final JSONObject request = ad.GetPartialBidRequest();
		try
		{
			// The device size and pixel ratio come from plugin._info as last updated by
			// UpdateResolution or Init. If this throws, the request goes without device.
			request.put("device", new JSONObject().put("w", plugin._info._width).put("h", plugin._info._height).put("pxratio", plugin._info._scale));
		}
		catch (JSONException e)
		{
			// sent without the device
		}
		restHelper._executor.execute(() ->
		{
			try
			{
				byte[] body = restHelper.Request(_serverUrl + "/bid", request.toString());
				// Request returns null only on a 204, which is passed on as status 204, so the ad
				// hears "No bid: 204".
				OnBidResponse(body == null ? null : new String(body, StandardCharsets.UTF_8), ad, body == null ? 204 : 200, null);
			}
			catch (Exception e)
			{
				// Any exception, including a timeout, becomes status 0 with its text as the error.
				OnBidResponse(null, ad, 0, e.toString());
			}
		});
	}

	public void OnBidResponse(String body, NAd ad, int status, String error)
	{
		if (error != null)
		{
			ad.OnBid(null, new NError(NErrorSubType.Request, error));
		}
		else if (status != 200 || body == null)
		{
			ad.OnBid(null, new NError(NErrorSubType.Request, "No bid: " + status));
		}
		else
		{
			try
			{
				ad.OnBid(new BidResponse(new JSONObject(body)), null);
			}
			catch (JSONException e)
			{
				ad.OnBid(null, new NError(NErrorSubType.Parse, e.getMessage()));
			}
		}
	}

	public static JSONObject GetEvrovelExtension(NAd ad) throws JSONException
	{
		JSONObject extension = new JSONObject();
		extension.put("type", ad._type.toString());
		extension.put("rotation", ad._rotation);
		extension.put("mute", ad._isMutted);
		if (ad._provider != null)
		{
			// The provider string itself is the key, so its value sits beside type, rotation and
			// mute.
			extension.put(ad._provider, ad._providerValue);
		}
		return extension;
	}
}
