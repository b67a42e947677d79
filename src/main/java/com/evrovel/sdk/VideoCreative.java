/*
 * Plays a video with MediaPlayer on a SurfaceView. Load prepares the player asynchronously;
 * preparation, or an error before it, ends loading. Show sets the volume from the ad's mute flag,
 * starts playback and starts a 200 ms poll that fires the quartile trackers. Completion fires the
 * complete trackers and moves the ad to its next creative. Pause, resume and Dispose fire their
 * own tracker lists. The surface callbacks attach and detach the display as the view appears and
 * disappears.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * The VAST Linear: the parser fills the media and the tracker lists, a MediaPlayer plays it.
 */
public class VideoCreative extends Creative implements SurfaceHolder.Callback
{
	// milliseconds between two checks of the playback position for the quartile trackers
	private static final long ProgressInterval = 200;

	public String _mediaUrl;
	public int _mediaWidth;
	public int _mediaHeight;
	public ArrayList<String> _firstQuartileUrls;
	public ArrayList<String> _midpointUrls;
	public ArrayList<String> _thirdQuartileUrls;
	public ArrayList<String> _completeUrls;
	public ArrayList<String> _pauseUrls;
	public ArrayList<String> _resumeUrls;
	public ArrayList<String> _closeUrls;

	MediaPlayer _player;
	private int _quartile;	// quartiles reported so far
	private boolean _isPlaying;	// shown and not complete
	private boolean _isPaused;

	private final Runnable _progress = new Runnable()
	{
		@Override
		public void run()
		{
			if (_player == null)
			{
				return;
			}
			// Position times 4 divided by duration, capped at 3, gives the number of quartiles
			// passed; for example, 5200 of 10000 ms gives 2, the midpoint. The completion listener
			// reports the end, hence the cap. max(1, …) avoids division by zero while the duration
			// is still unknown, and 4L keeps the product in long.
			int quartile = Math.min(3, (int)(_player.getCurrentPosition() * 4L / Math.max(1, _player.getDuration())));
			// Catches up on skipped quartiles, so a poll that jumps from 0 to 2 fires first
			// quartile and then midpoint, each once.
			while (_quartile < quartile)
			{
				_quartile++;
				Track(_quartile == 1 ? _firstQuartileUrls : _quartile == 2 ? _midpointUrls : _thirdQuartileUrls);
			}
			// The poll keeps rescheduling until Dispose sets _player to null.
			EvrovelPlugin._instance._handler.postDelayed(this, ProgressInterval);
		}
	};

	public VideoCreative(NAd ad)
	{
		super(ad, 0, 0);
		SurfaceView view = new SurfaceView(EvrovelPlugin._instance._context);
		view.getHolder().addCallback(this);
		view.setOnClickListener(this);
		_view = view;
	}

	@Override
	public void Load()
	{
		super.Load();
		// The reported size comes from the media dimensions the parser filled in, for example
		// 640x360.
		_width = _mediaWidth;
		_height = _mediaHeight;
		_player = new MediaPlayer();
		_player.setOnPreparedListener(player -> OnLoadingEnd(null));
		_player.setOnErrorListener((player, what, extra) ->
		{
			// Errors after preparation are ignored. Returning true stops MediaPlayer from also
			// calling the completion listener.
			if (!_isLoaded)
			{
				OnLoadingEnd(new NError(NErrorSubType.Request, "media error " + what));
			}
			return true;
		});
		_player.setOnCompletionListener(player ->
		{
			_isPlaying = false;
			Track(_completeUrls);
			_ad.NextCreative();
		});
		try
		{
			_player.setDataSource(_mediaUrl);
			_player.prepareAsync();
		}
		catch (Exception e)
		{
			// If setDataSource fails, for example for a missing file, loading ends at once.
			OnLoadingEnd(new NError(NErrorSubType.Request, e.toString()));
		}
	}

	@Override
	public void Show(Activity activity)
	{
		super.Show(activity);
		float volume = _ad._isMutted ? 0 : 1;
		_player.setVolume(volume, volume);
		_player.start();
		_isPlaying = true;
		EvrovelPlugin._instance._handler.postDelayed(_progress, ProgressInterval);
	}

	@Override
	public void OnPause(boolean isPaused)
	{
		if (isPaused && _isPlaying && !_isPaused)
		{
			_player.pause();
			Track(_pauseUrls);
			_isPaused = true;
		}
		else if (!isPaused && _isPaused)
		{
			_player.start();
			Track(_resumeUrls);
			_isPaused = false;
		}
	}

	@Override
	public void Dispose()
	{
		super.Dispose();
		// Close trackers fire only while the video is still playing, never after completion.
		if (_isPlaying)
		{
			Track(_closeUrls);
		}
		if (_player != null)
		{
			_player.release();
			_player = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Attaches playback to the surface when it is created; the player must already exist at
		// that moment.
		if (_player != null)
		{
			_player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (_player != null)
		{
			_player.setDisplay(null);
		}
	}
}
