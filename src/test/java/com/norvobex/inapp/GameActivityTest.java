/*
 * Robolectric tests of GameActivity and GameUnityPlayerActivity, run through GameHost, which binds
 * host.store as the app store and runs the services the code starts. They check that a launch
 * makes the activity Unity's and asks about billing, that password links reach Unity, and that
 * each shrooms count picks its pack. They also follow a purchase end to end: buy page, store
 * broadcasts, BillingService, ResponseHandler and the signed data left for the game's server.
 * Memory, the market link and the result delegate are checked through what Unity was told, read
 * back from log lines.
 */
package com.norvobex.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.norvobex.GameHost;
import com.norvobex.game.GameUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * A new host for each test; tearDown destroys its activity.
	 */
	private GameHost host;

	@Before
	public void setUp() throws Exception {
		host = new GameHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * A deep link, handed over as a browser or launcher would.
	 */
	private static Intent link(String text) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(text));
	}

	@Test
	public void launchBecomesUnitysActivityAndAsksTheStoreForBilling() {
		// Reset first, because the field is static and an earlier test may have left it true; only
		// the launch can set it.
		GameActivity.isBillingSupported = false;
		GameActivity activity = host.launch(new Intent());
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, GameActivity.GetInstance());
		assertTrue(GameActivity.isBillingSupported);
	}

	@Test
	public void launchWithoutTheStoreFindsNoBilling() {
		// Binding the store's action now fails, so CheckBillingSupported hears
		// RESULT_SERVICE_UNAVAILABLE.
		shadowOf(host.app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		// Starts as true, so the assertion proves the launch cleared it.
		GameActivity.isBillingSupported = true;
		host.launch(new Intent());
		assertFalse(GameActivity.isBillingSupported);
	}

	@Test
	public void newPasswordLinkIsKeptAndToldToUnity() {
		host.launch(link("com.norvobex.game://new_pass=XYZ"));
		assertEquals("XYZ", GameActivity.GetNewPass());

		// A link arriving while the game runs goes through onNewIntent, replaces the kept password
		// and is told to Unity.
		host.controller.newIntent(link("com.norvobex.game://new_pass=ABC"));
		assertEquals("ABC", GameActivity.GetNewPass());
		assertTrue(GameHost.unityMessages().contains("World.OnGetNewPass(ABC)"));

		// A link without new_pass keeps the earlier password and tells Unity nothing more: still
		// one message in all.
		host.controller.newIntent(link("com.norvobex.game://friend=7"));
		assertEquals("ABC", GameActivity.GetNewPass());
		assertEquals(1, GameHost.unityMessages().size());

		GameActivity.ClearNewPass();
		assertEquals("", GameActivity.GetNewPass());
	}

	/** Records what the store's answers tell the observer. */
	private static class RecordingObserver extends PurchaseObserver {
		/**
		 * Each outcome in arrival order: either a response code by name, or the state, item and
		 * payload.
		 */
		final List<String> heard = new ArrayList<String>();

		RecordingObserver(GameActivity activity) {
			// new Handler() uses the test thread's looper, so posted state changes run when
			// GameHost idles it.
			super(activity, new Handler());
		}

		public void onBillingSupported(boolean supported) {
		}

		public void onPurchaseStateChange(Consts.PurchaseState state, String itemId, int quantity, long time, String payload) {
			heard.add(state + " " + itemId + " " + payload);
		}

		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
			heard.add(code.toString());
		}

		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode code) {
		}
	}

	@Test
	public void unpaidPurchaseIsCancelledAndWritesNothing() {
		GameActivity activity = host.launch(new Intent());
		RecordingObserver observer = new RecordingObserver(activity);
		ResponseHandler.register(observer);

		// 10 shrooms asks for pack 04. The call returns true because the request was sent or
		// queued.
		assertTrue(GameActivity.ShroomsPurchase(10, "u7"));
		Intent buyPage = shadowOf(activity).getNextStartedActivity();
		assertEquals("shr_pack_04", buyPage.getStringExtra("ITEM_ID"));
		host.controller.pause();
		// Running the started services delivers the store's broadcasts to BillingService.
		host.runStartedServices();

		// Only the cancel code is heard. With no payment there is no state change, and the signed
		// data and signature read as empty.
		assertEquals(List.of("RESULT_USER_CANCELED"), observer.heard);
		assertEquals("", GameActivity.GetInAppRequest());
		assertEquals("", GameActivity.GetInAppSignature());
	}

	@Test
	public void paidPurchaseLeavesSignedDataForTheServer() throws Exception {
		GameActivity activity = host.launch(new Intent());
		RecordingObserver observer = new RecordingObserver(activity);
		ResponseHandler.register(observer);
		// With host.store paying, the store follows the code with a purchase state change.
		host.store.setBuyerPays(true);

		assertTrue(GameActivity.ShroomsPurchase(200, "u7"));
		host.runStartedServices();

		// The payload the game builds from the user id and count, as the store echoes it back.
		String payload = "{user_id=u7, money_count=200}";
		assertEquals(List.of("RESULT_OK", "PURCHASED shr_pack_09 " + payload), observer.heard);
		String signedData = GameActivity.GetInAppRequest();
		assertTrue(signedData, signedData.contains("\"productId\":\"shr_pack_09\""));
		assertTrue(signedData, signedData.contains(payload));
		// The signature must verify over the UTF-8 bytes of the signed data with the store's
		// public key, as the server would check it.
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(host.store.getPublicKey());
		check.update(signedData.getBytes("UTF-8"));
		assertTrue(check.verify(Base64.getDecoder().decode(GameActivity.GetInAppSignature())));
		// Exactly one notification was confirmed.
		assertEquals(1, host.store.getConfirmed().size());

		GameActivity.ClearResult();
		assertEquals("", GameActivity.GetInAppRequest());
		assertEquals("", GameActivity.GetInAppSignature());
	}

	@Test
	public void eachShroomsCountBuysItsPack() {
		GameActivity activity = host.launch(new Intent());
		// Counts and packs pair up by index: 7, which is not one of the listed counts, buys pack
		// 01.
		int[] counts = { 1, 3, 5, 10, 15, 35, 50, 100, 200, 7 };
		String[] packs = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "01" };
		for (int i = 0; i < counts.length; i++) {
			GameActivity.ShroomsPurchase(counts[i], "u1");
			assertEquals("shr_pack_" + packs[i], shadowOf(activity).getNextStartedActivity().getStringExtra("ITEM_ID"));
		}
	}

	@Test
	public void memoryIsReportedAndLowMemoryToldToUnity() {
		GameActivity activity = host.launch(new Intent());
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 300 MB in bytes; GetFreeMemory reports whole megabytes, so 300 comes back.
		info.availMem = 300L * 1048576L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(300L, GameActivity.GetFreeMemory());
		GameActivity.LowMemory();

		// LowMemory and onLowMemory together leave exactly one message to Unity.
		activity.onLowMemory();
		assertEquals(List.of("World.OnLowMemory(LowMemory)"), GameHost.unityMessages());
	}

	@Test
	public void openMarketShowsTheGamesPage() {
		GameActivity activity = host.launch(new Intent());
		GameActivity.OpenMarket();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.norvobex.game", market.getDataString());
	}

	@Test
	public void resultDelegateReceivesMessagesOnceSet() {
		host.launch(new Intent());
		// With no delegate, a message is dropped, not kept for later.
		GameActivity.setResultDelegate(null, null);
		GameActivity.sendMessage("early");
		assertTrue(GameHost.unityMessages().isEmpty());

		GameActivity.setResultDelegate("Shop", "OnResult");
		GameActivity.sendMessage("done");
		assertEquals(List.of("Shop.OnResult(done)"), GameHost.unityMessages());
	}

	@Test
	public void unityPlayerActivityIsFoundWithOrWithoutALink() {
		// GetActivity finds the newest activity whether or not it was started with a link.
		GameUnityPlayerActivity plain = Robolectric.buildActivity(GameUnityPlayerActivity.class).setup().get();
		assertSame(plain, GameUnityPlayerActivity.GetActivity());
		GameUnityPlayerActivity linked = Robolectric.buildActivity(GameUnityPlayerActivity.class,
				link("com.norvobex.game://new_pass=1")).setup().get();
		assertSame(linked, GameUnityPlayerActivity.GetActivity());
		assertNotNull(linked.getIntent().getData());
	}
}
