/*
 * Turns a bid response into plain public fields. The constructor takes only the first bid of the
 * first seat. It requires adm and reads size, expiry and the ext fields when they are present.
 * IsExpired compares the current clock with the expiry, which is fixed once at parse time.
 */
package com.evrovel.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The first bid of the first seat, with the evrovel fields of its ext.
public class BidResponse
{
	public String _creativeId;
	public String _adMarkup;
	public String _adTag;	// the wrapped VAST document
	public int _width;
	public int _height;
	public boolean _isVideo;
	public boolean _nextAsClick;
	public boolean _autoClick;
	public String _redirectClickUrl;
	public ArrayList<String> _impressionTrackingUrls;
	public ArrayList<String> _clickTrackingUrls;
	public ArrayList<String> _errorUrls;
	private final long _expiration;

	public BidResponse(JSONObject response) throws JSONException
	{
		// getJSONArray and getJSONObject throw JSONException when seatbid or bid is missing or
		// empty, so a response without a bid fails to parse rather than giving null fields.
		JSONObject bid = response.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0);
		_creativeId = bid.optString("crid", null);
		_adMarkup = bid.getString("adm");
		_width = bid.optInt("w");
		_height = bid.optInt("h");
		// exp is in seconds from now; for example, exp 300 read at Now() 1000 gives 301000. A bid
		// without exp never expires.
		_expiration = bid.has("exp") ? EvrovelPlugin.Now() + bid.getLong("exp") * 1000 : Long.MAX_VALUE;

		// A missing ext becomes an empty object, so each opt call below falls back to its default:
		// false, an empty list or null.
		JSONObject ext = bid.optJSONObject("ext");
		if (ext == null)
		{
			ext = new JSONObject();
		}
		_isVideo = ext.optBoolean("video");
		_impressionTrackingUrls = ToList(ext.optJSONArray("imptrackers"));
		_clickTrackingUrls = ToList(ext.optJSONArray("clicktrackers"));
		_errorUrls = ToList(ext.optJSONArray("errortrackers"));
		_redirectClickUrl = ext.optString("clickurl", null);
		_nextAsClick = ext.optBoolean("nextasclick");
		_autoClick = ext.optBoolean("autoclick");
		_adTag = ext.optString("adtag", null);
	}

	public boolean IsExpired()
	{
		return EvrovelPlugin.Now() > _expiration;
	}

	private static ArrayList<String> ToList(JSONArray array) throws JSONException
	{
		ArrayList<String> list = new ArrayList<>();
		// A null array, when the key is absent, gives an empty list and never null.
		for (int i = 0; array != null && i < array.length(); i++)
		{
			list.add(array.getString(i));
		}
		return list;
	}
}
