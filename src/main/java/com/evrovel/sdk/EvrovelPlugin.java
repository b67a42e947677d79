/*
 * Init builds the single instance that holds the application context, a main-thread Handler, the
 * RestHelper and the Bidder. It then fetches serverUrl + "/placements" on the executor and starts
 * a main-thread tick that calls OnUpdate on every registered ad. When the placements arrive,
 * OnPlacements maps their ids to placement types. It then replays the Load or Bid that ads created
 * earlier had scheduled, and removes any ad whose id the server does not list. Now is the single
 * clock used for expiry and load timing.
 */
package com.evrovel.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's start: Init creates the one instance that every ad unit reads its services from.
 */
public class EvrovelPlugin
{
	/**
	 * The display size in pixels and the density scale. Init sets only the scale; UpdateResolution
	 * refreshes all three.
	 */
	public static class Info
	{
		public int _width;
		public int _height;
		public float _scale;
	}

	public static class Events
	{
		public static class SessionData
		{
			/**
			 * Static, so these maps are shared by every ad and outlive any single plugin instance.
			 */
			public HashMap<String, Long> _creativeShowTimes = new HashMap<>();
			public HashMap<String, Long> _creativeClickTimes = new HashMap<>();
		}

		public static SessionData _sessionData = new SessionData();
	}

	// milliseconds between two OnUpdate calls on every ad
	private static final long UpdateInterval = 100;

	public static EvrovelPlugin _instance;

	public Context _context;
	public Handler _handler;
	public RestHelper _restHelper;
	public Bidder _bidder;
	public Info _info = new Info();
	public HashMap<String, Placement> _placements;	// null until the server sends them
	public ArrayList<NAd> _ads = new ArrayList<>();
	public Creative _pendingRenderCreative;	// taken by the RendererActivity it opens

	private final Runnable _update = new Runnable()
	{
		@Override
		public void run()
		{
			// a copy, because an update can close an ad and remove it from _ads
			for (NAd ad : new ArrayList<>(_ads))
			{
				ad.OnUpdate(Now());
			}
			_handler.postDelayed(this, UpdateInterval);
		}
	};

	public static void Init(Context context, final String serverUrl)
	{
		final EvrovelPlugin plugin = new EvrovelPlugin();
		plugin._context = context.getApplicationContext();
		plugin._handler = new Handler(Looper.getMainLooper());
		plugin._restHelper = new RestHelper();
		plugin._bidder = new Bidder(serverUrl);
		plugin._info._scale = plugin._context.getResources().getDisplayMetrics().density;
		// _instance is set before the placements request and the tick start, so every later
		// callback finds it.
		_instance = plugin;

		plugin._restHelper._executor.execute(() ->
		{
			try
			{
				// A 204 makes Request return null, and new String then throws; the catch drops
				// that case like any other failure. OnPlacements always runs on the main thread
				// through the handler.
				final String body = new String(plugin._restHelper.Request(serverUrl + "/placements", null), StandardCharsets.UTF_8);
				plugin._handler.post(() -> plugin.OnPlacements(body));
			}
			catch (Exception e)
			{
				// placements stay unknown, and ads stay scheduled
			}
		});
		// The tick first runs after UpdateInterval and reposts itself after every pass.
		plugin._handler.postDelayed(plugin._update, UpdateInterval);
	}

	private void OnPlacements(String body)
	{
		HashMap<String, Placement> placements = new HashMap<>();
		try
		{
			// Any failure, including a type name that valueOf does not know, discards the whole
			// list. _placements then stays null and scheduled ads keep waiting.
			JSONArray array = new JSONObject(body).getJSONArray("placements");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject placement = array.getJSONObject(i);
				// With duplicate ids, the last entry wins.
				placements.put(placement.getString("id"), new Placement(Placement.Types.valueOf(placement.getString("type"))));
			}
		}
		catch (Exception e)
		{
			return;
		}
		_placements = placements;

		// Ads made before the placements arrived are handled as the NAd constructor would, then
		// run what they scheduled.
		for (NAd ad : new ArrayList<>(_ads))
		{
			// Ads that already have a placement were created after the placements arrived and need
			// no replay.
			if (ad._placement != null)
			{
				continue;
			}
			Placement placement = placements.get(ad._id);
			if (placement != null)
			{
				ad.AssignPlacement(placement);
			}
			else
			{
				// An unknown id drops the ad from the registry, but its scheduled Load or Bid
				// below still runs, so its listener still hears the outcome.
				_ads.remove(ad);
			}
			// Load takes precedence over Bid when both were scheduled.
			if (ad._isLoadScheduled)
			{
				ad.Load();
			}
			else if (ad._isBidScheduled)
			{
				ad.Bid();
			}
		}
	}

	public static long Now()
	{
		// uptimeMillis does not advance in deep sleep and restarts at boot, so values are
		// comparable only within one process run.
		return SystemClock.uptimeMillis();
	}

	public void UpdateResolution(NAd ad)
	{
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
		_info._width = metrics.widthPixels;
		_info._height = metrics.heightPixels;
		_info._scale = metrics.density;
		// Rotation is stored on the ad rather than in _info, because GetEvrovelExtension sends it
		// per ad.
		ad._rotation = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
}
