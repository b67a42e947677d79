/*
 * JUnit base class run under Robolectric. Each test starts an AdServer and calls Init against its
 * URL. The class is the ad listener and logs each callback as a short string in _events, for
 * asserts. Await pumps the paused main looper while executor threads talk to the server, failing
 * after 5 s. Hits counts the tracker requests the server recorded.
 */
package com.evrovel.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.evrovel.server.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the ad-server stand-in and the SDK as an app would, and records what the listener hears.
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase implements NAdListener
{
	AdServer _server;
	List<String> _events = new ArrayList<>();

	@Before
	public void StartServer()
	{
		_server = AdServer.Start(0);
		// Init runs before every test and replaces _instance, so _ads is empty and _placements is
		// null at the start.
		EvrovelPlugin.Init(RuntimeEnvironment.getApplication(), _server.Url());
	}

	@After
	public void StopServer()
	{
		_server.Stop();
	}

	// runs the main looper until the condition holds, while the executor talks to the server
	void Await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			// The failure message includes the events and server hits seen so far, to show how far
			// the flow got.
			assertTrue("timed out: " + _events + _server._hits, System.currentTimeMillis() < end);
			// Robolectric runs posted main-thread work only when the looper is idled, which is how
			// results posted from the executor get delivered.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives executor threads time to finish requests between looper
			// passes.
			Thread.sleep(5);
		}
	}

	NAd NewAd(String id) throws InterruptedException
	{
		// Waits for the placements so the new ad can find its placement straight away.
		Await(() -> EvrovelPlugin._instance._placements != null);
		NAd ad = new NAd(id);
		ad._listener = this;
		return ad;
	}

	// loads the ad; the run raises the page-finished event of an HTML creative, as the host would
	NAd Loaded(String id) throws InterruptedException
	{
		NAd ad = NewAd(id);
		ad.Load();
		// Stops either at Ready or at a still-loading WebView creative, whose page-finished event
		// must be raised by hand.
		Await(() -> ad.CanShow() == NAd.Ready || (ad._state == NAd.Loading && ad._creatives.get(0)._view instanceof WebView));
		if (ad._state == NAd.Loading)
		{
			WebView webView = (WebView)ad._creatives.get(0)._view;
			shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
		}
		return ad;
	}

	// the tracker hits that the stand-in recorded and that match the pattern
	int Hits(String pattern)
	{
		// Locks the hit list, because server threads may add to it during the count.
		synchronized (_server._hits)
		{
			return (int)_server._hits.stream().filter(hit -> hit.matches(pattern)).count();
		}
	}

	/**
	 * Tests compare these exact strings, such as "Load 320x50" or "LoadFail Request: No bid: 204".
	 */
	public void OnLoadStart(NAd ad) { _events.add("LoadStart"); }
	public void OnLoad(NAd ad, int width, int height) { _events.add("Load " + width + "x" + height); }
	public void OnLoadFail(NAd ad, NError error) { _events.add("LoadFail " + error); }
	public void OnShow(NAd ad) { _events.add("Show"); }
	public void OnShowFail(NAd ad, NError error) { _events.add("ShowFail " + error); }
	public void OnClick(NAd ad) { _events.add("Click"); }
	public void OnClose(NAd ad) { _events.add("Close"); }
}
