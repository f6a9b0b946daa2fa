/*
 * Exercises the proxy's purchase calls against the local platform server: Google Play, MyCard,
 * FriDay, the third-party chooser with its MOL web page, and the unconsumed-order query and
 * consume. A test primes the next payment with payNextPurchase or payNext, starts a purchase,
 * opens the started screen through launch or press, and takes the single JSON reply through
 * reply(). Failure cases re-init the same proxy with a key whose host comes from deadHost,
 * emptyHost or replyHost, then compare the reply's code. Names of screens closed without a reply
 * land in closed, set up by init().
 */
package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.hiiir.friday.platform.HfPlatform;
import com.rendanex.sdk.ui.FriDayPurchaseItemActivity;
import com.rendanex.sdk.ui.GPPurchaseItemActivity;
import com.rendanex.sdk.ui.MOLPurchaseActivity;
import com.rendanex.sdk.ui.MycardPurchaseActivity;
import com.rendanex.sdk.ui.SDK3rdPurchaseActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import tw.com.mycard.paymentsdk.MyCardSDK;

/** Jobs 11 to 15: the purchase screens, the unconsumed-purchase query and consuming. */
public class PurchaseTest extends SdkTestSupport {

	/**
	 * getString throws when the reply has no code field, which fails the test.
	 */
	private static String code(String json) throws Exception {
		return new JSONObject(json).getString("code");
	}

	/** Opens the screen the SDK started and presses one of its buttons. */
	private static <T extends Activity> T press(Class<T> cls, String button) {
		T screen = launch(cls);
		view(screen, button).performClick();
		return screen;
	}

	/** Waits for the one reply the game gets and takes it. */
	private String reply() {
		// Settling after the first reply lets a late duplicate arrive, so the size check of 1
		// catches a double answer; removing the reply leaves results empty for the next call in
		// the same test.
		await(() -> !results.isEmpty());
		settle();
		assertEquals(1, results.size());
		return results.remove(0);
	}

	/** Pays on the screen, lets the auth pass and the payment be posted, then takes the server away. */
	private void payThenStopServer(Class<? extends Activity> cls) throws InterruptedException {
		synchronized (server) { // the stand-in answers under this lock: the auth waits until the click has settled
			press(cls, "btnPurchase");
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The loop runs only while the main looper is idle, so it ends as soon as the auth reply
		// posts work there, or fails after 5000 ms. Stopping the server right then makes the
		// following verify request fail to connect, which callers expect as -996.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		server.stop();
	}

	@Test
	public void googlePlayPurchaseIsVerifiedListedThenConsumed() throws Exception {
		JMFSDKProxy proxy = init("GP");
		// Signing in first matters: without it a GP purchase is answered -990, as the next test
		// shows.
		signInAsGuest(proxy);
		BillingClient.payNextPurchase();
		proxy.GPPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		launch(GPPurchaseItemActivity.class);
		JSONObject paid = new JSONObject(reply());
		assertEquals("1", paid.getString("code"));
		String orderID = paid.getString("orderID");

		// The paid order has not been consumed yet, so the query lists exactly that order with its
		// item gem60.
		proxy.queryUnconsumedPurchases(game, "g1", callback);
		JSONArray list = new JSONObject(reply()).getJSONArray("orderList");
		assertEquals(1, list.length());
		assertEquals(orderID, list.getJSONObject(0).getString("orderID"));
		assertEquals("gem60", list.getJSONObject(0).getString("itemID"));

		proxy.consumedPurchase(game, orderID, callback);
		JSONObject consumed = new JSONObject(reply());
		assertEquals("1", consumed.getString("code"));
		assertEquals(orderID, consumed.getString("orderID"));
		// Once consumed, the same query lists no orders.
		proxy.queryUnconsumedPurchases(game, "g1", callback);
		assertEquals(0, new JSONObject(reply()).getJSONArray("orderList").length());
	}

	@Test
	public void googlePlayFailuresReachTheGameAsErrorCodes() throws Exception {
		JMFSDKProxy proxy = init("GP");
		// No sign-in and no primed payment: the GP screen finishes at once and the reply code is
		// -990.
		proxy.GPPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		assertTrue(launch(GPPurchaseItemActivity.class).isFinishing());
		assertEquals("-990", code(reply()));

		// Each row pairs a host with the expected code: a refused connection gives -996, and an
		// empty body or a body that is not Base64 gives -995.
		for (String[] host : new String[][] {{deadHost(), "-996"}, {emptyHost(), "-995"}, {replyHost(NOT_BASE64), "-995"}}) {
			// Re-initing the existing proxy swaps in the failing host for the next purchase.
			proxy.init(game, key(host[0], "GP"));
			BillingClient.payNextPurchase();
			proxy.GPPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
			launch(GPPurchaseItemActivity.class);
			assertEquals(host[1], code(reply()));
		}
	}

	@Test
	public void mycardPurchaseIsAuthorizedPaidAndVerified() throws Exception {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		MyCardSDK.payNext();
		proxy.MycardPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		// Code 1 here means the MyCard auth, payment and verify all passed; the screen finishes
		// and reports no close name.
		MycardPurchaseActivity screen = press(MycardPurchaseActivity.class, "btnPurchase");
		assertEquals("1", code(reply()));
		assertTrue(screen.isFinishing());
		assertTrue(closed.isEmpty());
	}

	@Test
	public void thirdPartyScreenPaysByMycard() throws Exception {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		MyCardSDK.payNext();
		proxy.SDK3rdPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		// The chooser's MyCard button leads into the same MyCard flow, which answers code 1 once
		// paid.
		press(SDK3rdPurchaseActivity.class, "btnMycard");
		assertEquals("1", code(reply()));
	}

	@Test
	public void thirdPartyScreenOpensMolWhosePageReportsTheResultAndCancelCloses() throws Exception {
		JMFSDKProxy proxy = init();
		String paid = "{\"code\":\"1\",\"msg\":\"OK\",\"orderID\":\"m1\"}";
		// Paid, no result, and an empty result.
		String[][] pages = {{"?res=" + Base64.encodeToString(paid.getBytes(), Base64.NO_WRAP), paid}, {"", "-996"}, {"?res=", "-995"},
				{"?res=" + NOT_BASE64, "-995"}};
		for (String[] page : pages) {
			proxy.SDK3rdPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
			// Pressing MOL finishes the chooser and starts the MOL page screen.
			assertTrue(press(SDK3rdPurchaseActivity.class, "btnMOL").isFinishing());
			MOLPurchaseActivity mol = launch(MOLPurchaseActivity.class);
			WebView web = view(mol, "webPage");
			String url = shadowOf(web).getLastLoadedUrl();
			// The 8 skips the length of "?action="; the Base64 between it and "&params=" must
			// decode to JSON naming MOL_PURCHASE.
			String action = url.substring(url.indexOf("?action=") + 8, url.indexOf("&params="));
			assertTrue(new String(Base64.decode(action, Base64.DEFAULT)).contains("\"action\":\"MOL_PURCHASE\""));

			// Reaching the mol_sdkresult URL is what hands the result to the game and finishes the
			// MOL screen.
			shadowOf(web).getWebViewClient().onPageFinished(web, "https://" + server.getHost() + "/mol_sdkresult" + page[0]);
			String res = reply();
			// The paid row compares the whole reply string; the failure rows compare only its
			// code.
			assertEquals(page[1], page[1].startsWith("{") ? res : code(res));
			assertTrue(mol.isFinishing());
		}

		proxy.SDK3rdPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		// Cancel on the chooser reports 3rdPurchase and, after settle, answers the game nothing.
		press(SDK3rdPurchaseActivity.class, "btnCancel");
		assertEquals(Collections.singletonList("3rdPurchase"), closed);
		settle();
		assertTrue(results.isEmpty());
	}

	@Test
	public void multiPlatformPurchaseOnFridayIsAuthorizedPaidAndVerified() throws Exception {
		JMFSDKProxy proxy = init("FP");
		signInAsGuest(proxy);
		HfPlatform.payNext();
		// With an FP key the multi-platform call opens the FriDay screen, and a primed payment
		// plus sign-in gives code 1 with no close name.
		proxy.MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		press(FriDayPurchaseItemActivity.class, "btnPurchase");
		assertEquals("1", code(reply()));
		assertTrue(closed.isEmpty());
	}

	@Test
	public void multiPlatformOpensTheChannelsScreenWhichAnswersTheGame() throws Exception {
		// Not signed in: the MyCard and FriDay auths are refused, and the refusal goes to the game.
		init("APK").MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		press(MycardPurchaseActivity.class, "btnPurchase");
		assertEquals("0", code(reply()));

		// A GP key routes to the Google Play screen, which without sign-in answers -990.
		init("GP").MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		launch(GPPurchaseItemActivity.class);
		assertEquals("-990", code(reply()));

		// An FET key routes to the FriDay screen, like FP.
		init("FET").MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		press(FriDayPurchaseItemActivity.class, "btnPurchase");
		assertEquals("0", code(reply()));

		// An unknown channel such as XX starts no screen, sends no reply and reports no close.
		init("XX").MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		assertNull(nextStarted());
		settle();
		assertTrue(results.isEmpty());
		assertTrue(closed.isEmpty());
	}

	/**
	 * On the channel's pay screen: unpaid closes it with its UI-close name; a failed verify, a verify
	 * reply that is not Base64, a failed auth, an empty auth reply and one that is not Base64 reach the
	 * game as -996, -995, -999, -998 and -997.
	 */
	private void unpaidClosesAndFailedRequestsReachTheGame(String channel, Class<? extends Activity> cls,
			String closeName, Runnable payNext) throws Exception {
		JMFSDKProxy proxy = init(channel);
		signInAsGuest(proxy);
		proxy.MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		// Nothing is primed, so the payment stays unpaid: the screen closes with closeName and the
		// game gets no reply.
		Activity unpaid = press(cls, "btnPurchase");
		await(() -> !closed.isEmpty());
		assertEquals(Collections.singletonList(closeName), closed);
		assertTrue(unpaid.isFinishing());

		payNext.run();
		proxy.MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		// Paid, but the server is stopped before the verify request, so the reply is -996.
		payThenStopServer(cls);
		assertEquals("-996", code(reply()));

		String auth = "{\"code\":\"1\",\"msg\":\"OK\",\"sandBoxMode\":\"F\",\"authCode\":\"a1\",\"orderID\":\"o1\",\"itemID\":\"gem60\",\"price\":\"60\"}";
		// This host answers every path with the Base64 auth JSON but the MyCard and FriDay verify
		// paths with a non-Base64 body, so the auth passes and only the verify reply fails to
		// decode, giving -995.
		proxy.init(game, key(replyHost(Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP),
				"/consume/mycard/mycardVerify.php", NOT_BASE64, "/consume/friday/fridayPurchaseVerify.php", NOT_BASE64), channel));
		payNext.run();
		proxy.MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
		press(cls, "btnPurchase");
		assertEquals("-995", code(reply()));

		// Failed auth: a dead host gives -999, an empty body -998 and a non-Base64 body -997; no
		// payment is primed in this loop.
		for (String[] host : new String[][] {{deadHost(), "-999"}, {emptyHost(), "-998"}, {replyHost(NOT_BASE64), "-997"}}) {
			proxy.init(game, key(host[0], channel));
			proxy.MulitPlatformPurchaseItem(game, callback, "s1", "gem60", "Gems", "p1");
			press(cls, "btnPurchase");
			assertEquals(host[1], code(reply()));
		}
		// Only the unpaid run closed the screen by name; every failure went to the game instead.
		assertEquals(1, closed.size());
	}

	@Test
	public void mycardUnpaidClosesTheScreenAndFailedRequestsReachTheGame() throws Exception {
		// The MyCard screen reports 3rdPurchase as its close name.
		unpaidClosesAndFailedRequestsReachTheGame("APK", MycardPurchaseActivity.class, "3rdPurchase", MyCardSDK::payNext);
	}

	@Test
	public void fridayUnpaidClosesTheScreenAndFailedRequestsReachTheGame() throws Exception {
		// The FriDay screen reports FriDayPurchase as its close name.
		unpaidClosesAndFailedRequestsReachTheGame("FP", FriDayPurchaseItemActivity.class, "FriDayPurchase", HfPlatform::payNext);
	}

	@Test
	public void queryAndConsumeReportFailedEmptyAndUndecodableReplies() throws Exception {
		// There is no sign-in and no close callback here; for each host both calls must report the
		// same code.
		JMFSDKProxy proxy = JMFSDKProxy.getInstance();
		for (String[] host : new String[][] {{deadHost(), "-999"}, {emptyHost(), "-998"}, {replyHost(NOT_BASE64), "-997"}}) {
			proxy.init(game, key(host[0], "APK"));
			proxy.queryUnconsumedPurchases(game, "g1", callback);
			JSONObject query = new JSONObject(reply());
			assertEquals(host[1], query.getString("code"));
			// Even on failure the query reply carries an empty orderList.
			assertEquals(0, query.getJSONArray("orderList").length());
			proxy.consumedPurchase(game, "o1", callback);
			assertEquals(host[1], code(reply()));
		}
	}

	@Test
	public void overlappingQueriesAndConsumesEachAnswerTheirOwnCaller() throws Exception {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		List<String> first = new CopyOnWriteArrayList<>();
		List<String> second = new CopyOnWriteArrayList<>();
		// Two queries and two consumes are in flight at once, each with its own list; exactly two
		// replies per list shows no reply went to the other caller or was sent twice.
		proxy.queryUnconsumedPurchases(game, "g1", first::add);
		proxy.queryUnconsumedPurchases(game, "g1", second::add);
		proxy.consumedPurchase(game, "o1", first::add);
		proxy.consumedPurchase(game, "o2", second::add);
		await(() -> first.size() >= 2 && second.size() >= 2);
		settle();
		assertEquals(2, first.size());
		assertEquals(2, second.size());
	}
}
