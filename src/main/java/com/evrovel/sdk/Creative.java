/*
 * Base class for one displayable part of an ad. Load records when loading began, and subclasses
 * call OnLoadingEnd once their asset is ready or has failed; that call reports to the owning ad.
 * Show fires the start trackers and then does one of three things: places _view as a bottom
 * banner, parks the creative and starts RendererActivity, or swaps it into the renderer already
 * open. Subclasses must set _view in their constructors, because Show, Dispose and the click
 * listener all rely on it.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One thing an ad shows: loaded while queued in the ad, then shown in its view.
 */
public abstract class Creative implements View.OnClickListener
{
	public NAd _ad;
	public int _index;
	public int _width;
	public int _height;
	public boolean _isLoaded;
	public long _loadStart;	// 0 until Load starts
	public ArrayList<String> _startTrackingUrls = new ArrayList<>();
	public ArrayList<String> _clickTrackingUrls = new ArrayList<>();
	public String _clickThroughUrl;
	View _view;

	public Creative(NAd ad, int width, int height)
	{
		_ad = ad;
		_width = width;
		_height = height;
	}

	public void Load()
	{
		_loadStart = EvrovelPlugin.Now();
	}

	// ends the load, with the error when it failed
	protected void OnLoadingEnd(NError error)
	{
		// _isLoaded also drops back to false when a load fails.
		_isLoaded = error == null;
		_ad.OnCreativeLoadingEnd(this, error);
	}

	public void Show(Activity activity)
	{
		Track(_startTrackingUrls);
		EvrovelPlugin plugin = EvrovelPlugin._instance;
		if (activity == null)
		{
			// a next creative replaces the shown one in the renderer
			if (_ad._rendererActivity != null)
			{
				_ad._rendererActivity.SetCreative(this);
			}
		}
		else if (_ad._type == Placement.Types.Banner)
		{
			float scale = plugin._info._scale;
			// Width and height are density-independent units multiplied by the display scale; for
			// example, 320x50 at scale 2 becomes 640x100 pixels, anchored bottom-centre.
			activity.addContentView(_view, new FrameLayout.LayoutParams((int)(_width * scale), (int)(_height * scale), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
		else
		{
			// The creative reaches the new activity through this plugin field, which
			// RendererActivity.onCreate reads and then clears.
			plugin._pendingRenderCreative = this;
			activity.startActivity(new Intent(activity, RendererActivity.class));
		}
	}

	public void Dispose()
	{
		// Only detaches _view from its parent; subclasses release players or WebViews after
		// calling this.
		if (_view.getParent() != null)
		{
			((ViewGroup)_view.getParent()).removeView(_view);
		}
	}

	public void OnPause(boolean isPaused)
	{
	}

	@Override
	public void onClick(View view)
	{
		_ad.OnClick(_clickThroughUrl);
	}

	protected void Track(List<String> urls)
	{
		if (urls != null)
		{
			RestHelper restHelper = EvrovelPlugin._instance._restHelper;
			for (String url : urls)
			{
				// Each URL is a separate fire-and-forget GET on the executor; GetRequestTask drops
				// any failures.
				restHelper._executor.execute(new GetRequestTask(restHelper, url));
			}
		}
	}
}
