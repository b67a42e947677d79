/*
 * Full-screen host for an ad. onCreate takes the creative parked in plugin._pendingRenderCreative,
 * links itself to the ad, and puts a close Button over the creative. SetCreative inserts each
 * later creative underneath that button. The activity records the touch-down point, the screen
 * width and the system-bar and cutout insets for the ad to read. It forwards pause and resume to
 * both the ad and its current creative.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Shows a full-screen ad's creatives, one at a time, under a close control.
 */
public class RendererActivity extends Activity
{
	NAd _ad;
	FrameLayout _layout;
	FrameLayout.LayoutParams _closeZoneLayout;
	float _clickX;
	float _clickY;
	int _width;
	Rect _safeArea = new Rect();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EvrovelPlugin plugin = EvrovelPlugin._instance;
		Creative creative = plugin._pendingRenderCreative;
		// Cleared at once, so each Show hands exactly one creative to one activity.
		plugin._pendingRenderCreative = null;
		_ad = creative._ad;
		_ad._rendererActivity = this;
		_width = getResources().getDisplayMetrics().widthPixels;

		_layout = new FrameLayout(this);
		_layout.setOnApplyWindowInsetsListener((view, insets) ->
		{
			// WindowInsets.Type needs API 30. The safe area holds the bar and cutout sizes in
			// pixels.
			Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			_safeArea.set(safe.left, safe.top, safe.right, safe.bottom);
			return insets;
		});
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(view ->
		{
			// While the ad blocks closing, a tap does nothing. Otherwise the tap is marked as a
			// control click and the ad advances.
			if (!_ad.IsCloseBlocked())
			{
				_ad._isControlClicked = true;
				_ad.NextCreative();
			}
		});
		_closeZoneLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// A 20 dp margin from the top and right edges, for example 40 px at scale 2.
		_closeZoneLayout.rightMargin = (int)(20 * plugin._info._scale);
		_closeZoneLayout.topMargin = _closeZoneLayout.rightMargin;
		_layout.addView(close, _closeZoneLayout);
		setContentView(_layout);
		SetCreative(creative);
	}

	// puts the creative under the close control
	void SetCreative(Creative creative)
	{
		// Index 0 keeps the creative below the close Button, so the Button stays the last child.
		// Earlier creatives are not removed here.
		_layout.addView(creative._view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Only the down event's position is kept, as the click point.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			_clickX = event.getX();
			_clickY = event.getY();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Pause(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Pause(false);
	}

	private void Pause(boolean isPaused)
	{
		// The ad is told first, then its current creative, which for a video pauses or resumes
		// playback.
		_ad.OnPause(isPaused);
		if (_ad._creative != null)
		{
			_ad._creative.OnPause(isPaused);
		}
	}

	public void Finish()
	{
		finish();
	}
}
