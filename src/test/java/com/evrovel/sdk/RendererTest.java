/*
 * Drives the full-screen and banner display paths against the AdServer. The Show helper starts
 * RendererActivity from the intent that the ad's Show recorded, just as a host app would. Idle
 * advances Robolectric's paused main looper and clock by exact amounts, so timing assertions in
 * milliseconds hold. The cases cover impressions and a double Show, click tracking and redirect,
 * close, a wrapped video with quartile and companion trackers, pause accounting, VAST parsing edge
 * cases, close blocking, the load timeout and VAST error codes.
 */
package com.evrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RendererTest extends AdTestBase
{
	// the host opens the RendererActivity that Show recorded
	ActivityController<RendererActivity> Show(NAd ad)
	{
		// A plain Activity that has been set up plays the host app's screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad.ShowThreaded(activity);
		// Robolectric records startActivity instead of launching. Building with that intent runs
		// onCreate, which takes the pending creative.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(RendererActivity.class, intent).setup();
	}

	void ClickClose(RendererActivity renderer)
	{
		// The close Button is the last child, because creatives are always inserted at index 0.
		renderer._layout.getChildAt(renderer._layout.getChildCount() - 1).performClick();
	}

	void Idle(long milliseconds)
	{
		// idleFor advances the shadow clock as well, so Now() moves by exactly this amount and
		// posted delays fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	// the host describes the stand-in's video: 10 s long
	NAd LoadedVideo(String id, String vast) throws Exception
	{
		// ShadowMediaPlayer prepares only sources it has MediaInfo for; here the duration is 10000
		// ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_server.Url() + "/video.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
		NAd ad = NewAd(id);
		if (vast == null)
		{
			ad.Load();
		}
		else
		{
			// Minimal bid JSON: adm carries the VAST and ext.video marks it as video, which is all
			// BidResponse needs.
			JSONObject bid = new JSONObject().put("adm", vast).put("ext", new JSONObject().put("video", true));
			ad.LoadWithBidResponse(new JSONObject().put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid)))).toString());
		}
		// Waits for the load to end either way: Ready on success or Expired on failure.
		Await(() -> ad._state == NAd.Ready || ad._state == NAd.Expired);
		return ad;
	}

	@Test
	public void ShowOpensTheRendererOrPlacesTheBanner() throws Exception
	{
		NAd ad = Loaded("interstitial");
		RendererActivity renderer = Show(ad).get();
		assertEquals(renderer, ad._rendererActivity);
		// Showing an ad that is already shown produces ShowFail "Ad not ready".
		ad.Show(renderer);
		NAd banner = Loaded("banner");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		banner.Show(activity);
		assertNotNull(banner._creative._view.getParent());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Two impression hits, one for each shown ad.
		Await(() -> Hits("e=imp") == 2);
		assertEquals(Arrays.asList("LoadStart", "Load 320x480", "Show", "ShowFail InvalidState: Ad not ready", "LoadStart", "Load 320x50", "Show"), _events);
	}

	@Test
	public void ClickFiresTrackersAndOpensTheRedirect() throws Exception
	{
		NAd ad = Loaded("interstitial");
		RendererActivity renderer = Show(ad).get();
		// 1500 ms after showing, so the click report's t value falls within the 15xx range that
		// the pattern below expects.
		Idle(1500);
		// The down event at (300, 105) is recorded by dispatchTouchEvent and expected back as x
		// and y in the click tracker.
		renderer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 105, 0));
		WebView webView = (WebView)ad._creative._view;
		// Returning true means the WebView stays put, while the ad handles the URL as a click.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/offer"));
		Await(() -> Hits("e=click&x=300&y=105&d=\\d+&t=15\\d\\d&s=creative") == 1);
		assertEquals("Click", _events.get(3));
		Intent redirect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		assertEquals("https://example.com/offer", redirect.getDataString());
	}

	@Test
	public void CloseFinishesTheRendererAndIgnoresLaterClicks() throws Exception
	{
		NAd ad = Loaded("interstitial");
		RendererActivity renderer = Show(ad).get();
		// Closing the only creative finishes the renderer and removes the ad from the registry;
		// the OnClick afterwards adds no event and opens nothing.
		ClickClose(renderer);
		assertTrue(renderer.isFinishing());
		assertFalse(EvrovelPlugin._instance._ads.contains(ad));
		ad.OnClick("https://example.com/offer");
		assertEquals(Arrays.asList("LoadStart", "Load 320x480", "Show", "Close"), _events);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void WrappedVideoPlaysWithTrackersThenTheCompanionThenAutoClicks() throws Exception
	{
		NAd ad = LoadedVideo("wrapper", null);
		ad.Mute(true);
		assertTrue(_events.contains("Load 640x360"));
		RendererActivity renderer = Show(ad).get();
		assertEquals(0f, shadowOf(((VideoCreative)ad._creative)._player).getLeftVolume(), 0);
		Creative companion = ad._creatives.get(0);
		// At 900 ms the companion has not begun loading, but by 1100 ms it has, so its load starts
		// between the two.
		Idle(900);
		assertEquals(0, companion._loadStart);
		Idle(200);
		Await(() -> companion._isLoaded);
		// Nine more seconds reaches the 10 s end of the video, and completion makes the companion
		// current.
		Idle(9000);
		assertEquals(companion, ad._creative);
		for (String hit : new String[] { "e=wrapperimp", "e=vastimp", "e=imp", "e=start", "e=firstQuartile", "e=midpoint", "e=thirdQuartile", "e=complete", "e=companionview" })
		{
			Await(() -> Hits(hit) == 1);
		}
		// The first close tap on the companion counts as a control click and opens the landing
		// page; the second tap closes the ad.
		ClickClose(renderer);
		Await(() -> Hits("e=click.*&s=control") == 1);
		assertEquals("https://example.com/landing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		ClickClose(renderer);
		assertEquals(Arrays.asList("Show", "Click", "Close"), _events.subList(2, 5));
	}

	@Test
	public void PauseCountsHiddenTimeAndPausesTheVideo() throws Exception
	{
		NAd ad = LoadedVideo("video", null);
		ActivityController<RendererActivity> renderer = Show(ad);
		// Pausing the activity pauses the player, and the 2000 ms spent paused is added to
		// _hiddenDuration.
		renderer.pause();
		assertFalse(((VideoCreative)ad._creative)._player.isPlaying());
		Idle(2000);
		renderer.resume();
		assertTrue(((VideoCreative)ad._creative)._player.isPlaying());
		assertEquals(2000, ad._hiddenDuration);
		Await(() -> Hits("e=pause") == 1 && Hits("e=resume") == 1);
	}

	@Test
	public void MediaFileOnItsOwnLineLoads() throws Exception
	{
		// The media URL sits on its own indented line, and the parser must trim it to load.
		NAd ad = LoadedVideo("video", "<VAST><Ad><Linear><MediaFile width=\"640\" height=\"360\">\n  " + _server.Url() + "/video.mp4\n</MediaFile></Linear></Ad></VAST>");
		assertEquals(NAd.Ready, ad._state);
	}

	@Test
	public void CloseIsBlockedWhileTheNextCreativeLoadsTooLong() throws Exception
	{
		NAd ad = LoadedVideo("video", "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile width=\"640\" height=\"360\">" + _server.Url() + "/video.mp4</MediaFile></MediaFiles></Linear></Creative>"
				+ "<Creative><CompanionAds><Companion width=\"320\" height=\"480\"><HTMLResource><![CDATA[<p>end</p>]]></HTMLResource></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>");
		RendererActivity renderer = Show(ad).get();
		// At 1.1 s closing is allowed. By 6.2 s the HTML companion, whose page-finished event
		// never comes, has been loading long enough to block closing.
		Idle(1100);
		assertFalse(ad.IsCloseBlocked());
		Idle(5100);
		assertTrue(ad.IsCloseBlocked());
		VideoCreative video = (VideoCreative)ad._creative;
		ClickClose(renderer);
		// The blocked tap leaves the control-click flag unset and the video still current.
		assertFalse(ad._isControlClicked);
		assertEquals(video, ad._creative);
	}

	@Test
	public void CreativeLoadingTooLongTimesOut() throws Exception
	{
		NAd ad = NewAd("banner");
		ad.Load();
		Await(() -> ad._state == NAd.Loading);
		// After RestHelper._timeout the banner's HTML creative is still loading, so the ad fails
		// with Timeout.
		Idle(RestHelper._timeout + 200);
		assertEquals(Arrays.asList("LoadStart", "LoadFail Timeout: timeout"), _events);
	}

	@Test
	public void VastErrorsReportTheirCode() throws Exception
	{
		String error = "<Error>" + _server.Url() + "/track?c=[ERRORCODE]</Error>";
		// Three VAST cases: an Ad left unclosed fails parsing, an Ad without Linear fails with "no
		// linear element", and media that cannot be fetched fails with a Request error.
		LoadedVideo("video", "<VAST><Ad>" + error + "</VAST>");
		LoadedVideo("video", "<VAST><Ad>" + error + "</Ad></VAST>");
		// addException makes the shadow player's setDataSource throw this IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(_server.Url() + "/missing.mp4"), new IOException("missing"));
		LoadedVideo("video", "<VAST><Ad>" + error + "<Linear><MediaFile width=\"1\" height=\"1\">" + _server.Url() + "/missing.mp4</MediaFile></Linear></Ad></VAST>");
		for (String hit : new String[] { "c=100", "c=400", "c=401" })
		{
			Await(() -> Hits(hit) == 1);
		}
		String events = String.join("|", _events);
		// The events are joined with "|" and matched as a whole, so the order and count of every
		// LoadStart and LoadFail entry must match exactly.
		assertTrue(events, events.matches("LoadFail Parse: .*\\|LoadStart\\|LoadFail Parse: no linear element\\|LoadStart\\|LoadFail Request: .*missing\\|LoadStart"));
	}
}
