/*
 * Covers the bidding path from ad creation to a loaded or failed ad. The cases are an ad made
 * before the placements arrive, size reporting, unknown ids, a bid without a load followed by
 * expiry, and app-side bidding through GetPartialBidRequest and LoadWithBidResponse. It also
 * covers a no-bid answer, an unparsable response, and a Load called while already loading.
 */
package com.evrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class BiddingTest extends AdTestBase
{
	@Test
	public void AdMadeBeforePlacementsLoadsOnceTheyArrive() throws Exception
	{
		NAd ad = new NAd("banner");
		ad._listener = this;
		ad.Load();
		// Before the placements arrive the ad waits in Request; the Await shows that its scheduled
		// Load ran once they came.
		assertEquals(NAd.Request, ad._state);
		Await(() -> ad._state == NAd.Loading);
		assertEquals(Placement.Types.Banner, ad._type);
		assertEquals(Arrays.asList("LoadStart"), _events);
	}

	@Test
	public void LoadGivesTheCreativeSize() throws Exception
	{
		NAd ad = Loaded("banner");
		assertEquals(Arrays.asList("LoadStart", "Load 320x50"), _events);
		assertEquals(NAd.Ready, ad.CanShow());
	}

	@Test
	public void UnknownIdFailsBeforeAndAfterPlacementsArrive() throws Exception
	{
		NAd early = new NAd("nope");
		early._listener = this;
		early.Load();
		NAd late = NewAd("nope");
		// early fails when the placements arrive, and late fails on its own Load; both produce the
		// same message.
		Await(() -> _events.size() == 1);
		late.Load();
		Await(() -> _events.size() == 2);
		assertEquals("LoadFail Request: Non existing adUnit id: nope", _events.get(0));
		assertEquals(_events.get(0), _events.get(1));
		assertFalse(EvrovelPlugin._instance._ads.contains(early));
	}

	@Test
	public void BidAloneReachesReadyToLoadAndExpires() throws Exception
	{
		NAd ad = NewAd("interstitial");
		ad.Bid();
		Await(() -> ad.CanShow() == NAd.ReadyToLoad);
		assertTrue(_events.isEmpty());
		// ShadowSystemClock moves uptimeMillis, which Now reads, past the bid's expiration, so the
		// Load fails with Expired instead of loading.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
		ad.Load();
		Await(() -> !_events.isEmpty());
		assertEquals(Arrays.asList("LoadFail Expired: Bid expired"), _events);
	}

	@Test
	public void AppBidsWithThePartialRequest() throws Exception
	{
		NAd ad = NewAd("interstitial");
		ad.SetFloorPrice(1.25f);
		ad.SetCustomParameter("publisher", "news");
		ad.Mute(true);
		JSONObject request = ad.GetPartialBidRequest();
		assertEquals(1.25, request.getJSONArray("imp").getJSONObject(0).getDouble("bidfloor"), 0.001);
		JSONObject extension = request.getJSONObject("ext").getJSONObject("evrovel");
		assertEquals("news", extension.getString("publisher"));
		assertTrue(extension.getBoolean("mute"));
		assertEquals("Interstitial", extension.getString("type"));

		// The app posts the partial request itself and passes the raw response body to
		// LoadWithBidResponse.
		byte[] response = new RestHelper().Request(_server.Url() + "/bid", ad.GetPartialBidRequestAsString());
		ad.LoadWithBidResponse(new String(response, StandardCharsets.UTF_8));
		Await(() -> ad._state == NAd.Loading);
		assertEquals("cr-interstitial", ad._bid._creativeId);
	}

	@Test
	public void FloorAboveThePriceGetsNoBid() throws Exception
	{
		NAd ad = NewAd("banner");
		ad.SetFloorPrice(2.5f);
		ad.Load();
		Await(() -> !_events.isEmpty());
		// The server's empty answer reaches the listener through Bidder.OnBidResponse as "No bid:
		// 204".
		assertEquals(Arrays.asList("LoadFail Request: No bid: 204"), _events);
		assertEquals(NAd.Expired, ad._state);
	}

	@Test
	public void BadResponseAndWrongStateFail() throws Exception
	{
		NAd ad = NewAd("banner");
		// "not json" makes the JSONObject constructor throw, which is reported as Parse.
		ad.LoadWithBidResponse("not json");
		Await(() -> !_events.isEmpty());
		assertTrue(_events.get(0), _events.get(0).startsWith("LoadFail Parse: "));

		NAd loading = NewAd("banner");
		loading.Load();
		Await(() -> loading._state == NAd.Loading);
		// A second Load while loading fails with InvalidState and leaves the state and the
		// creative list unchanged.
		loading.Load();
		Await(() -> _events.size() == 3);
		assertEquals(Arrays.asList("LoadStart", "LoadFail InvalidState: Load for Banner(banner) failed: 4"), _events.subList(1, 3));
		assertEquals(NAd.Loading, loading._state);
		assertEquals(1, loading._creatives.size());
	}
}
