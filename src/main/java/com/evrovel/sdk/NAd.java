/*
 * Drives one ad unit through a numbered life cycle: placement assignment, bidding through the
 * plugin's bidder, loading the bid's creatives, showing them in order, and closing. State lives in
 * _state and in the shared plugin singleton, whose handler looper is treated as the main thread,
 * so calls that arrive on other threads are reposted as runnables. A bid's markup becomes either
 * one web creative or, for video, a queue parsed from VAST XML: one video creative plus image or
 * web companions, kept in _creatives with the head being the next to show. Impression, click and
 * error tracking URLs are fired as GET tasks on the rest helper's executor, and each list is
 * nulled afterwards so it fires once.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NAd 
{
    /**
     * Life-cycle values held in _state and returned by CanShow. Request (0) is also the default of
     * _state, so an ad whose id matched no loaded placement stays in it.
     */
    public static final int Request = 0;
	public static final int Initialized = 1;
	public static final int Bidding = 2;
	public static final int ReadyToLoad = 3;
	public static final int Loading = 4;
	public static final int Ready = 5;
	public static final int Showing = 6;
    public static final int Hidden = 7;
	public static final int Expired = 8;
	
	/**
	 * Ad unit id, matched against placement keys in the constructor and sent as the imp tagid of
	 * the bid request.
	 */
	public final String _id;
	public String _provider;
	public String _providerValue;
	public Placement.Types _type = Placement.Types.Uninitialized;
	/**
	 * Added to the bid request as bidfloor only when above zero.
	 */
	public float _floorPrice;

	public NAdListener _listener;	// user space callback listener
	public Placement _placement;
	public int _state;
	/**
	 * Also the reference time for the click timing in OnClickMain and for the preload delay in
	 * OnUpdate.
	 */
	public long _stateStart = 0;		// start of bidding, loading, show
	/**
	 * 0 means no pause is pending; set on pause while showing and cleared on resume.
	 */
	protected long _hideTime = 0;
	/**
	 * Total paused time while showing, subtracted from a creative's elapsed load time before the
	 * timeout check in OnUpdate.
	 */
	protected long _hiddenDuration = 0;

	/**
	 * Null before a bid arrives and after Close or a failed load; click handling ignores clicks
	 * while it is null.
	 */
	public BidResponse _bid;
	/**
	 * Queue of creatives still to show; the head (index 0) is the next one, and each creative's
	 * _index is the queue size at the moment it was added.
	 */
	public ArrayList<Creative> _creatives = new ArrayList<>();
	/**
	 * Creative currently on screen; it is taken from the head of _creatives by Show or
	 * NextCreative.
	 */
	public Creative _creative;
	/**
	 * While non-null, OnPause does not forward pauses to the creative, and its stored click
	 * position and close zone feed the click tracking values.
	 */
	RendererActivity _rendererActivity;
	public boolean _isMutted;
	protected int _rotation;

	/**
	 * Parse-time state only: both are set during ParseVast and nulled when it finishes or fails.
	 */
	private XmlPullParserFactory _factory;
    private VideoCreative _parsingVideoCreative;

	/**
	 * Mark a load or bid requested before the ad could act on it; OnLoadingEnd clears the load
	 * flag.
	 */
	public boolean _isLoadScheduled;
	public boolean _isBidScheduled;

    /**
     * Set when NextCreative finds the head not yet loaded, so that the end of that creative's load
     * advances the queue.
     */
    boolean _triggerNextCreativeOnLoad = false;
    /**
     * Blocks TryAutoClicks once a click has been handled.
     */
    boolean _clickRecorded = false;
    /**
     * Selects the Control click source instead of Auto for an automatic click.
     */
    boolean _isControlClicked = false;

    /**
     * Milliseconds after _stateStart before OnUpdate starts loading a queued creative that has not
     * begun loading.
     */
    private long _preloadDelayForSubsequentCreatives = 1000;
			
	/**
	 * When placements are loaded, only an id equal to a placement key gets that placement and is
	 * added to the plugin's _ads. When placements are still null, the ad is registered without one
	 * and waits in Request.
	 */
	public NAd(String id)
	{
		_id = id;

		EvrovelPlugin plugin = EvrovelPlugin._instance;
		HashMap<String, Placement> placements = plugin._placements;
        if (placements != null)
		{
			for (Map.Entry<String, Placement> entry : placements.entrySet())
			{
				if (entry.getKey().equals(_id))
				{
					AssignPlacement(entry.getValue());
					plugin._ads.add(this);
					return;
				}
			}
			// Unknown id: the ad is not registered and stays in Request, so a later Load reports a
			// non-existing adUnit id.
			return;
		}

		plugin._ads.add(this);
	}
	
	/**
	 * Moves the ad to Initialized, the only state from which Bid starts a request, and copies the
	 * placement's type.
	 */
	public void AssignPlacement(Placement placement)
	{
		_placement = placement;
		_state = Initialized;
		_type = placement._type;
	}

	/**
	 * Showing is returned first. A missing bid or an unloaded head creative reports Loading
	 * whatever _state is. Otherwise an expired bid switches _state to Expired as a side effect.
	 * Example: state Ready, bid present, head creative loaded, bid not expired, so Ready is
	 * returned, the only value Show accepts.
	 */
	public int CanShow()
	{
        if (_state == Showing)
        {
            return Showing;
        }
		if (_bid == null || (!_creatives.isEmpty() && !_creatives.get(0)._isLoaded))
		{
			return Loading;
		}
		if (_bid.IsExpired())
		{
            _state = Expired;
        }

        return _state;
    }
	
	public void Load()
	{
		switch (_state)
		{
			// While placements are still unknown, the load is only marked pending. Once they are
			// known, an ad still in Request had no matching placement, so the load fails.
			case Request:
				if (EvrovelPlugin._instance._placements == null)
				{
					_isLoadScheduled = true;
                }
				else
				{
					OnLoadingEnd(new NError(NErrorSubType.Request, "Non existing adUnit id: " + _id));
				}
				break;
			// Starts bidding, then falls into the Bidding case so the load stays marked pending
			// until the bid arrives.
			case Initialized:
				Bid();
				// falls through
			case Bidding:
				_isLoadScheduled = true;
				break;
            case ReadyToLoad:
                // An expired bid ends the load with an error before any creative is built.
                if (_bid.IsExpired())
                {
                    OnLoadingEnd(new NError(NErrorSubType.Expired, "Bid expired"));
                    return;
                }
                // The state and start time are set before StartLoadingBid, because a synchronous
                // failure inside it calls OnLoadingEnd, which must override them with Expired.
                _state = Loading;
                _stateStart = EvrovelPlugin.Now();

                StartLoadingBid(_bid);

                if (_listener != null)
                {
                    EvrovelPlugin._instance._handler.post(new LoadStartRunnable(this));
                }
                break;
			// Already loaded: the load success is reported again without reloading.
			case Ready:
				OnLoadSuccessCallback();
				break;
			default:
				// Only the failure is reported, so an ad that is loading or showing carries on.
				if (_listener != null)
				{
					EvrovelPlugin._instance._handler.post(new LoadFailRunnable(this, new NError(NErrorSubType.InvalidState, "Load for " + _type + "(" + _id + ") failed: " + _state)));
				}
				break;
		}
	}
	
	/**
	 * A bid request starts only for an Initialized ad with a placement. Without a placement the
	 * bid is marked pending, and any other state ignores the call. UpdateResolution runs before
	 * the state change and the bidder call.
	 */
	public void Bid()
	{
		if (_placement == null)
		{
            _isBidScheduled = true;
		}
		else if (_state == Bidding)
		{
			// bidding has already started
		}
		else if (_state != Initialized)
		{
			// not ready for bidding
		}
		else
		{
            EvrovelPlugin plugin = EvrovelPlugin._instance;
            plugin.UpdateResolution(this);
			_state = Bidding;
			_stateStart = EvrovelPlugin.Now();
			plugin._bidder.Bid(this);
		}
	}
	
	/**
	 * Needs CanShow() to return Ready. It fires impression tracking, pops the head creative as the
	 * current one and shows it with the given activity. Any other state reports OnShowFail
	 * synchronously, with no state change.
	 */
	public void Show(Activity activity)
	{
		if (CanShow() == Ready)
		{
			_stateStart = EvrovelPlugin.Now();
			_state = Showing;

            // ShowBid records the _stateStart just set as this creative's show time.
            ShowBid(_bid);

            // Removing the head makes the next queued creative the one that OnUpdate preloads and
            // NextCreative shows.
            _creative = _creatives.get(0);
			_creatives.remove(0);
            _creative.Show(activity);

			if (_listener != null)
			{
				_listener.OnShow(this);
			}
		}
		else
		{
			if (_listener != null)
			{
				_listener.OnShowFail(this, new NError(NErrorSubType.InvalidState, "Ad not ready"));
			}
		}
	}
	
	/**
	 * Tears the ad down for good: the state becomes Expired, the bid is dropped, the renderer is
	 * finished, and every creative, shown or queued, is disposed before the listener hears
	 * OnClose.
	 */
	public void Close()
	{
		_state = Expired;
		_bid = null;
		_triggerNextCreativeOnLoad = false;
		
		if (_rendererActivity != null)
		{
		    _rendererActivity.Finish();
            _rendererActivity = null;
        }
		if (_creative != null)
		{
            _creative.Dispose();
            _creative = null;
        }
		for (Creative creative : _creatives)
		{
            creative.Dispose();
        }
		_creatives.clear();
		
		EvrovelPlugin plugin = EvrovelPlugin._instance;
		ArrayList<NAd> ads = plugin._ads;
		// Matches by identity, so only this instance is removed, and only its first occurrence.
		for (int i = 0; i < ads.size(); i++)
		{
			if (ads.get(i) == this)
			{
				ads.remove(i);
				break;
			}
		}
		
		if (_listener != null)
		{
			_listener.OnClose(this);
		}
	}
	
    public void Mute(boolean mute)
    {
        _isMutted = mute;
    }
	
	public void SetFloorPrice(float floorPrice)
	{
		_floorPrice = floorPrice;
	}
	
	/**
	 * Stores a single key/value pair; a second call replaces the first.
	 */
	public void SetCustomParameter(String key, String value)
	{
		_provider = key;
		_providerValue = value;
	}
	
	/**
	 * Builds {"imp":[{"tagid":id, "bidfloor":floor}], "ext":{...}} with the ext entry from
	 * Bidder.GetEvrovelExtension. Example: with _floorPrice 0 the imp holds only tagid.
	 */
	public JSONObject GetPartialBidRequest()
	{
        JSONObject request = new JSONObject();
        try
        {
            JSONArray imps = new JSONArray();
            request.put("imp", imps);
            JSONObject imp = new JSONObject();
            imps.put(imp);
            imp.put("tagid", _id);
            if (_floorPrice > 0)
            {
                imp.put("bidfloor", _floorPrice);
            }
            JSONObject ext = new JSONObject();
            ext.put("evrovel", Bidder.GetEvrovelExtension(this));
            request.put("ext", ext);
        }
        catch (JSONException e)
        {
            // partial request is returned as built so far
        }
        return request;
	}
	
	/**
	 * Serializes the partial request to JSON text.
	 */
	public String GetPartialBidRequestAsString()
	{
        JSONObject request = GetPartialBidRequest();
        if (request != null)
        {
            return request.toString();
        }

        return null;
    }
	
	/**
	 * Marks the load pending and then hands the given response text to the bidder as if it had
	 * arrived with status 200, so no bid request is sent.
	 */
	public void LoadWithBidResponse(String bidResponse)
	{
		_isLoadScheduled = true;
        EvrovelPlugin._instance._bidder.OnBidResponse(bidResponse, this, 200, null);
	}
	
	/**
	 * Bid results are reposted to the plugin handler, so their handling runs on its looper
	 * whatever thread delivered them.
	 */
	public void OnBid(BidResponse bidResponse, NError error)
	{
		EvrovelPlugin._instance._handler.post(new BidRunnable(this, bidResponse, error));
	}
	
	/**
	 * Shows at once when called on the handler's looper, otherwise posts the show there.
	 */
	public void ShowThreaded(Activity activity)
	{
		EvrovelPlugin plugin = EvrovelPlugin._instance;
		if (Looper.myLooper() == plugin._handler.getLooper())
		{
			Show(activity);
		}
		else
		{
			plugin._handler.post(new ShowRunnable(this, activity));
		}
	}
	
	/**
	 * Records the show time under the bid's creative id, then fires each impression URL once and
	 * nulls the list.
	 */
	public void ShowBid(BidResponse bid)
	{
		EvrovelPlugin.Events._sessionData._creativeShowTimes.put(bid._creativeId, _stateStart);

		EvrovelPlugin plugin = EvrovelPlugin._instance;
        if (_bid._impressionTrackingUrls != null)
        {
            for (String url : bid._impressionTrackingUrls)
            {
                RestHelper restHelper = plugin._restHelper;
                restHelper._executor.execute(new GetRequestTask(restHelper, url));
            }
            bid._impressionTrackingUrls = null;
        }
	}

	/**
	 * True when the head creative started loading more than 5000 ms ago and has still not loaded.
	 * Example: load start 10000 and now 15001 gives 15000 < 15001, so true. A creative that never
	 * started (load start 0) never blocks.
	 */
	public boolean IsCloseBlocked()
	{
		if (!_creatives.isEmpty())
		{
			Creative creative = _creatives.get(0);
			if (!creative._isLoaded && creative._loadStart > 0 && creative._loadStart + 5000 < EvrovelPlugin.Now())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * While showing, pause and resume timestamps add up the hidden time. Example: pause at 2000
	 * and resume at 3500 adds 1500 to _hiddenDuration.
	 */
	public void OnPause(boolean isPaused)
	{
		if (_state == Showing)
        {
            long nowTime = EvrovelPlugin.Now();
            if (isPaused)
            {
				_hideTime = nowTime;
            }
            else
            {
                // Hidden time accumulates only for a pending pause, when the clock has moved past
                // the pause time. Resetting _hideTime to 0 marks that no pause is pending.
                if (_hideTime != 0 && nowTime > _hideTime)
                {
                    _hiddenDuration += nowTime - _hideTime;
                    _hideTime = 0;
                }
            }
        }

        // The creative gets the pause itself only when no render creative is pending and no
        // renderer activity is open.
        if (_creative != null && EvrovelPlugin._instance._pendingRenderCreative == null && _rendererActivity == null)
        {
            _creative.OnPause(isPaused);
        }
	}
	
	/**
	 * Clicks from the creative are handled on the handler's looper, posting when called from
	 * another thread.
	 */
	public void OnClick(String redirectUrl)
	{
		EvrovelPlugin plugin = EvrovelPlugin._instance;
		if (Looper.myLooper() == plugin._handler.getLooper())
		{
			OnClickMain(redirectUrl, ClickSource.Creative);
		}
		else
		{
			plugin._handler.post(new ClickRunnable(this, redirectUrl));
		}
	}
	
	public void OnClickMain(String redirectUrl, ClickSource clickSource)
	{
		// A closed or failed ad has no bid, so late clicks are ignored.
		if (_bid == null)
		{
			return;
		}

		long clickTime = EvrovelPlugin.Now();

        if (_bid._creativeId != null)
        {
            EvrovelPlugin.Events._sessionData._creativeClickTimes.put(_bid._creativeId, clickTime);
        }

        EvrovelPlugin plugin = EvrovelPlugin._instance;

        // Click position and distance stay 0 for banners or when no renderer activity is open.
        float originalX = 0;
        float originalY = 0;
        float originalDistance = 0;
        if (_type != Placement.Types.Banner && _rendererActivity != null)
        {
            // Dividing by the display scale turns renderer pixels into the unscaled units used in
            // the tracking URLs.
            originalX = _rendererActivity._clickX / plugin._info._scale;
            originalY = _rendererActivity._clickY / plugin._info._scale;

            int screenWidth = _rendererActivity._width - _rendererActivity._safeArea.right;
            // Distance from the click to a point 15 units left of and below the close zone's
            // corner. Example: width 1080, safe right 0, right margin 40, top margin 40, scale 2
            // gives target (505, 35). A click at pixel (1000, 100) becomes (500, 50), so the
            // distance is hypot(5, -15), about 15.81.
            originalDistance = (float)Math.hypot((screenWidth - _rendererActivity._closeZoneLayout.rightMargin) / plugin._info._scale - 15 - originalX, _rendererActivity._closeZoneLayout.topMargin / plugin._info._scale + 15 - originalY);
        }

        // Clamps the elapsed time to 0 if the click time is earlier than _stateStart.
        long latestTime = _stateStart > clickTime ? _stateStart : clickTime;
        long timeSinceAdStart = latestTime - _stateStart;
        String source = clickSource == ClickSource.StoreBanner ? "custom_banner" : clickSource == ClickSource.Control ? "control" : clickSource == ClickSource.Auto ? "auto" : "creative";

		// Bid-level click URLs are filled and fired once, then nulled, so repeated clicks send no
		// duplicates. The current creative's list below follows the same rule.
		List<String> clickTrackingUrls = _bid._clickTrackingUrls;
		if (clickTrackingUrls != null)
		{
			for (String clickTrackingUrl : clickTrackingUrls)
			{
				String populated = PopulatePlaceholders(originalX, originalY, originalDistance, timeSinceAdStart, source, clickTrackingUrl);
                RestHelper restHelper = plugin._restHelper;
                restHelper._executor.execute(new GetRequestTask(restHelper, populated));
			}
			_bid._clickTrackingUrls = null;
		}

        if (_creative != null && _creative._clickTrackingUrls != null)
        {
            for (String clickTrackingUrl : _creative._clickTrackingUrls)
            {
                String populated = PopulatePlaceholders(originalX, originalY, originalDistance, timeSinceAdStart, source, clickTrackingUrl);
                RestHelper restHelper = plugin._restHelper;
                restHelper._executor.execute(new GetRequestTask(restHelper, populated));
            }
            _creative._clickTrackingUrls = null;
        }

        if (_listener != null)
		{
			_listener.OnClick(this);
		}
		
		// Set after notifying the listener; it stops TryAutoClicks from sending a second click for
		// this ad.
		_clickRecorded = true;

        // An explicit redirect URL overrides the bid's redirect URL.
        String redirectUrlFinal = _bid._redirectClickUrl;
		if (redirectUrl != null)
		{
			redirectUrlFinal = redirectUrl;
        }

		// With no URL, or an empty one, no browser is opened. NEW_TASK is required because the
		// intent starts from a Context that is not necessarily an Activity.
		if (redirectUrlFinal != null && redirectUrlFinal.length() > 0)
		{
			try
			{
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrlFinal));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(plugin._context, myIntent);
			}
			catch (ActivityNotFoundException e)
			{
				// no activity can open the url
            }
		}
    }

    /**
     * Logs the call, ignores a null intent, and then starts the activity from the given context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
	
	/**
	 * With the queue empty, the ad ends with an automatic click if one applies, otherwise it
	 * closes. A loaded head replaces the disposed current creative and is shown without an
	 * activity. An unloaded head defers the switch until its load ends and starts that load if it
	 * has not begun.
	 */
	public void NextCreative()
	{
		if (_creatives.isEmpty())
		{
			if (!TryAutoClicks())
			{
                Close();
			}
		}
		else
		{
            Creative creative = _creatives.get(0);
            if (creative._isLoaded)
			{
				if (_creative != null)
				{
                    _creative.Dispose();
                }
				
				_creative = creative;
				_creatives.remove(0);
                _creative.Show(null);
			}
			else
			{
				_triggerNextCreativeOnLoad = true;
                if (creative._loadStart == 0)
                {
                    creative.Load();
                }
            }
		}
	}
	
	/**
	 * An automatic click needs a bid with a redirect URL, no click recorded yet, and either the
	 * next-as-click or the auto-click flag.
	 */
	public boolean TryAutoClicks()
	{
		if (_bid != null && _bid._redirectClickUrl != null && (!_clickRecorded && (_bid._nextAsClick || _bid._autoClick)))
		{
			OnClickMain(null, _isControlClicked ? ClickSource.Control : ClickSource.Auto);
			return true;
		}
		return false;
	}

	/**
	 * Replaces the click placeholders, with coordinates and distance rounded to whole numbers.
	 * Example: distance 15.81 becomes "16", and a time of 1200 ms becomes "1200".
	 */
	private String PopulatePlaceholders(float originalX, float originalY, float originalDistance, long timeSinceAdStart, String source, String clickTrackingUrl)
	{
		String populated = clickTrackingUrl;
		populated = populated.replace("{{CLICK_X}}", Integer.toString(Math.round(originalX)));
		populated = populated.replace("{{CLICK_Y}}", Integer.toString(Math.round(originalY)));
		populated = populated.replace("{{CLICK_DISTANCE}}", Integer.toString(Math.round(originalDistance)));
		populated = populated.replace("{{CLICK_TIME}}", String.valueOf(timeSinceAdStart));
		populated = populated.replace("{{CLICK_SOURCE}}", source);
		return populated;
	}

	/**
	 * Video bids build their queue from VAST and load its head; other bids append one web creative
	 * built from the markup and load it. A parse error ends the whole load at once.
	 */
	public void StartLoadingBid(BidResponse bid)
	{
		Creative creative;
		if (bid._isVideo)
		{
            NError error = ParseVast(bid);
            if (error != null)
			{
				OnLoadingEnd(error);
				return;
            }
            creative = _creatives.get(0);
		}
		else
		{
            creative = new WebCreative(this, bid._width, bid._height, bid._adMarkup);
            creative._index = _creatives.size();
            _creatives.add(creative);
		}
		creative.Load();
	}

	/**
	 * Ignored once the ad is Ready or when the queue is already empty. A failed creative is
	 * removed by identity and disposed. A deferred NextCreative then runs on the handler looper.
	 */
	public void OnCreativeLoadingEnd(Creative creative, NError error)
	{	
		if (_state == Ready)
		{
			return;
		}
		if (_creatives.isEmpty())
		{
			return;
		}
        
		if (error != null)
		{
			for (int i = 0; i < _creatives.size(); i++)
			{
				if (creative == _creatives.get(i))
				{
                    _creatives.remove(i);
					break;
				}
			}
            creative.Dispose();
		}

		if (_triggerNextCreativeOnLoad)
		{
            _triggerNextCreativeOnLoad = false;

            if (Looper.myLooper() == EvrovelPlugin._instance._handler.getLooper())
			{
				NextCreative();
			}
			else
			{
                EvrovelPlugin._instance._handler.post(new NextCreativeRunnable(this));
			}
		}
		
		if (_creative == null)
		{
			// no creative is showing yet, so this ends the ad loading
			EvrovelPlugin plugin = EvrovelPlugin._instance;
			if (Looper.myLooper() == plugin._handler.getLooper())
			{
				// The same error, or null, decides the ad's load result.
				OnLoadingEnd(error);
			}
			else
			{
                plugin._handler.post(new LoadingEndRunnable(this, error));
			}
		}
	}
	
	/**
	 * Clears the pending-load flag. On error, a video bid's error URLs are reported before the bid
	 * is dropped, the queue is cleared and the state becomes Expired. On success the state becomes
	 * Ready and the load is reported.
	 */
	public void OnLoadingEnd(NError error)
	{
		_isLoadScheduled = false;
        if (_bid != null)
        {
            if (error != null)
            {
                if (_bid._isVideo)
                {
                    TryReportVideoError(_bid, VideoError.UnableToFetchResources);
                }
            }
        }
        
		if (error != null)
		{
			_state = Expired;
			_bid = null;
			
			_creatives.clear();

            if (_listener != null)
            {
                EvrovelPlugin._instance._handler.post(new LoadFailRunnable(this, error));
            }
		}
		else
		{
			_state = Ready;
            OnLoadSuccessCallback();
        }
	}
	
	/**
	 * Reports the head creative's size to the listener, or 0 x 0 when the head entry is null.
	 */
	private void OnLoadSuccessCallback()
	{
		Creative creative = _creatives.get(0);

		int width = 0, height = 0;
		if (creative != null)
		{
			width = creative._width;
			height = creative._height;
		}

		if (_listener != null)
        {
			_listener.OnLoad(this, width, height);
        }
	}

	/**
	 * Builds a new parser factory for each parse and releases the markup after success. Any parse
	 * exception reports a parsing error to the bid's error URLs. A parse that leaves the queue
	 * empty reports a linear error instead.
	 */
	private NError ParseVast(BidResponse bid)
	{
		try
		{
			_factory = XmlPullParserFactory.newInstance();
			ParseVastXml(bid._adMarkup, bid);

			bid._adMarkup = null;
			_parsingVideoCreative = null;
			_factory = null;
		}
		catch (Exception e)
		{
            _parsingVideoCreative = null;
            _factory = null;

			TryReportVideoError(bid, VideoError.ParsingError);
            return new NError(NErrorSubType.Parse, e.getMessage());
        }

        if (_creatives.isEmpty())
        {
            TryReportVideoError(bid, VideoError.GeneralLinearError);
            return new NError(NErrorSubType.Parse, "no linear element");
        }

        return null;
    }

    /**
     * Walks the XML events once. A VASTAdTagURI recurses into the bid's ad tag with the same bid
     * and creative state, so wrapper and inline tracking URLs land on the same video creative.
     * Width and height from the latest Companion or NonLinear tag apply to the resource tags after
     * it.
     */
    private void ParseVastXml(String adMarkup, BidResponse bid) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = _factory.newPullParser();
        parser.setInput(new StringReader(adMarkup));

        int event = parser.getEventType();
        int width = 0, height = 0;
        Creative lastCreative = null;

        while (event != XmlPullParser.END_DOCUMENT)
        {
            if (event == XmlPullParser.START_TAG)
            {
                String tag = parser.getName();
                if (tag.equals("VASTAdTagURI"))
                {
                    if (bid._adTag != null)
                    {
                        ParseVastXml(bid._adTag, bid);
                    }
                }
                else if (tag.equals("Linear"))
                {
                    // Only the first Linear tag creates the video creative; later Linear tags add
                    // to the same one.
                    if (_parsingVideoCreative == null)
                    {
                        _parsingVideoCreative = new VideoCreative(this);
                        _parsingVideoCreative._index = _creatives.size();
                        _creatives.add(_parsingVideoCreative);
                    }
                }
                else if (tag.equals("Tracking"))
                {
                    String eventName = parser.getAttributeValue(null, "event");
                    // Moves the parser to the element's text, which holds the tracking URL.
                    parser.next();
                    String text = parser.getText().trim();
                    if (text.length() != 0)
                    {
                        // The start list is appended to directly, while the other event lists are
                        // created on first use.
                        if (eventName.equals("start"))
                        {
                            _parsingVideoCreative._startTrackingUrls.add(text);
                        }
                        else if (eventName.equals("firstQuartile"))
                        {
                            if (_parsingVideoCreative._firstQuartileUrls == null)
                            {
                                _parsingVideoCreative._firstQuartileUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._firstQuartileUrls.add(text);
                        }
                        else if (eventName.equals("midpoint"))
                        {
                            if (_parsingVideoCreative._midpointUrls == null)
                            {
                                _parsingVideoCreative._midpointUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._midpointUrls.add(text);
                        }
                        else if (eventName.equals("thirdQuartile"))
                        {
                            if (_parsingVideoCreative._thirdQuartileUrls == null)
                            {
                                _parsingVideoCreative._thirdQuartileUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._thirdQuartileUrls.add(text);
                        }
                        else if (eventName.equals("complete"))
                        {
                            if (_parsingVideoCreative._completeUrls == null)
                            {
                                _parsingVideoCreative._completeUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._completeUrls.add(text);
                        }
                        else if (eventName.equals("pause"))
                        {
                            if (_parsingVideoCreative._pauseUrls == null)
                            {
                                _parsingVideoCreative._pauseUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._pauseUrls.add(text);
                        }
                        else if (eventName.equals("resume"))
                        {
                            if (_parsingVideoCreative._resumeUrls == null)
                            {
                                _parsingVideoCreative._resumeUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._resumeUrls.add(text);
                        }
                        else if (eventName.equals("close"))
                        {
                            if (_parsingVideoCreative._closeUrls == null)
                            {
                                _parsingVideoCreative._closeUrls = new ArrayList<>();
                            }
                            _parsingVideoCreative._closeUrls.add(text);
                        }
                        else if (eventName.equals("creativeView"))
                        {
                            // creativeView URLs belong to the most recent companion or nonlinear
                            // creative rather than to the video.
                            if (lastCreative != null)
                            {
                                lastCreative._startTrackingUrls.add(text);
                            }
                        }
                    }
                }
                else if (tag.equals("Impression"))
                {
                    parser.next();
                    String url = parser.getText();
                    if (url != null && url.length() > 0)
                    {
                        bid._impressionTrackingUrls.add(url);
                    }
                }
                else if (tag.equals("Error"))
                {
                    if (bid._errorUrls == null)
                    {
                        bid._errorUrls = new ArrayList<>();
                    }

                    parser.next();
                    String url = parser.getText();
                    if (url != null && url.length() > 0)
                    {
                        bid._errorUrls.add(url);
                    }
                }
                else if (tag.equals("ClickThrough"))
                {
                    parser.next();
                    String trimmed = TrimUrl(parser.getText());
                    if (trimmed != null)
                    {
                        _parsingVideoCreative._clickThroughUrl = trimmed;
                    }
                }
                else if (tag.equals("ClickTracking"))
                {
                    parser.next();
                    String url = parser.getText();
                    if (url != null && url.length() > 0)
                    {
                        _parsingVideoCreative._clickTrackingUrls.add(url);
                    }
                }
                else if (tag.equals("MediaFile"))
                {
                    String delivery = parser.getAttributeValue(null, "delivery");
                    boolean isStreaming = "streaming".equals(delivery);

                    // A missing or non-numeric width or height throws, and ParseVast turns that
                    // into a parse error.
                    _parsingVideoCreative._mediaWidth = Integer.parseInt(parser.getAttributeValue(null, "width"));
                    _parsingVideoCreative._mediaHeight = Integer.parseInt(parser.getAttributeValue(null, "height"));

                    parser.next();
                    _parsingVideoCreative._mediaUrl = TrimUrl(parser.getText());
                }
                else if (tag.equals("Companion") || tag.equals("NonLinear"))
                {
                    // Held for the StaticResource, HTMLResource or IFrameResource tags that
                    // follow.
                    width = Integer.parseInt(parser.getAttributeValue(null, "width"));
                    height = Integer.parseInt(parser.getAttributeValue(null, "height"));
                }
                else if (tag.equals("StaticResource"))
                {
                    parser.next();
                    String uri = parser.getText();

                    // Each resource tag appends a new creative to the queue and becomes the target
                    // for the companion click and creativeView tags after it.
                    lastCreative = new ImageCreative(this, width, height, uri);
                    lastCreative._index = _creatives.size();
                    _creatives.add(lastCreative);
                }
                else if (tag.equals("HTMLResource"))
                {
                    parser.next();
                    String html = parser.getText();

                    lastCreative = new WebCreative(this, width, height, html);
                    lastCreative._index = _creatives.size();
                    _creatives.add(lastCreative);
                }
                else if (tag.equals("IFrameResource"))
                {
                    parser.next();
                    String uri = parser.getText();

                    lastCreative = new WebCreative(this, width, height, uri);
                    lastCreative._index = _creatives.size();
                    _creatives.add(lastCreative);
                }
                else if (tag.equals("CompanionClickThrough") || tag.equals("NonLinearClickThrough"))
                {
                    parser.next();
                    String trimmed = TrimUrl(parser.getText());
                    if (lastCreative != null && trimmed != null)
                    {
                        lastCreative._clickThroughUrl = trimmed;
                    }
                }
                else if (tag.equals("CompanionClickTracking") || tag.equals("NonLinearClickTracking"))
                {
                    parser.next();
                    String url = parser.getText();
                    if (lastCreative != null && url != null)
                    {
                        url = url.trim();
                        if (url.length() > 0)
                        {
                            lastCreative._clickTrackingUrls.add(url);
                        }
                    }
                }
            }

            // Advances to the next parse event; text consumed by the branches above was already
            // skipped with next().
            event = parser.next();
        }
    }

    // returns the trimmed url, or null when it is missing or blank
    private String TrimUrl(String url)
    {
        if (url != null)
        {
            url = url.trim();
            if (url.length() > 0)
            {
                return url;
            }
        }
        return null;
    }

	/**
	 * Called with the current time. After the preload delay it starts loading the head creative. A
	 * head that began but has not loaded times out when its elapsed time, minus hidden time,
	 * exceeds the rest timeout. Example: load start 1000, time 12000 and hidden 3000 give 8000 ms,
	 * which is compared against RestHelper._timeout.
	 */
	public void OnUpdate(long time)
	{
		if (!_creatives.isEmpty())
		{
			Creative creative = _creatives.get(0);

            if (creative._loadStart == 0)
            {
                // start loading the next creative once the preload delay has passed
                if (time - _stateStart > _preloadDelayForSubsequentCreatives)
                {
                    creative.Load();
                }
            }
            else if (!creative._isLoaded && time - creative._loadStart - _hiddenDuration > RestHelper._timeout)
			{
				OnCreativeLoadingEnd(creative, new NError(NErrorSubType.Timeout, "timeout"));
			}
        }
	}

    /**
     * Replaces [ERRORCODE] with the error's code in every error URL, fires each as a GET, then
     * nulls the list so later errors for the same bid are not reported.
     */
    public void TryReportVideoError(BidResponse bid, VideoError videoError)
    {
        List<String> urls = bid._errorUrls;
        if (urls != null)
        {
            EvrovelPlugin plugin = EvrovelPlugin._instance;
            for (String url : urls)
            {
                String populated = url.replace("[ERRORCODE]", videoError._code);
                RestHelper restHelper = plugin._restHelper;
                restHelper._executor.execute(new GetRequestTask(restHelper, populated));
			}
			bid._errorUrls = null;
		}
	}
}
