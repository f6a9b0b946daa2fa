/*
 * Drives the SDK proxy's web pages, float button and quick panel, LINE sharing, and Facebook share
 * and invite under Robolectric. Each test checks the URLs loaded and the intents started. Most
 * tests begin with init and, where a player is needed, signInAsGuest. The URLs carry their action
 * and params as Base64 JSON in query values, which part decodes, and page reads the action from a
 * view intent. Steps that depend on the float-panel config, which comes over HTTP, wait with
 * await.
 */
package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.rendanex.sdk.ui.CustomerReportActivity;
import com.rendanex.sdk.ui.EventPageActivity;
import com.rendanex.sdk.ui.GameBonusPageActivity;
import com.rendanex.sdk.ui.GameNewsPageActivity;
import com.rendanex.sdk.ui.MemberInfoPageActivity;
import com.rendanex.sdk.ui.SDKQuickButton;
import com.rendanex.sdk.ui.SetAliasAccountActivity;
import com.rendanex.sdk.util.facebook.FacebookUtilActivity;
import com.sun.net.httpserver.HttpsServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10, 17, 18, 19 and 20: web pages, the float button and its panel, LINE and Facebook sharing. */
public class PagesPanelTest extends SdkTestSupport {

	/** The JSON a URL carries Base64-encoded in its query value {@code name}. */
	private static JSONObject part(String url, String name) throws Exception {
		// Takes the first occurrence of the name after "?" or "&", up to the next "&"; when the
		// name is absent, the assert fails with the URL as its message.
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
		assertTrue(url, m.find());
		return new JSONObject(new String(Base64.decode(m.group(1), Base64.DEFAULT)));
	}

	/** The page a view intent opens. */
	private static String page(Intent intent) throws Exception {
		// Checks that the intent is a view intent before its data URL is read.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return part(intent.getDataString(), "action").getString("action");
	}

	private static String b64(String s) {
		// Encodes without line breaks, matching the form in which the avatar is expected inside
		// params.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void reportAndPagesLoadTheirPageForTheSignedInPlayer() throws Exception {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		// The token is read once after sign-in and compared on every page, so all five pages must
		// carry the same token.
		String token = proxy.getLoginHelper().getSDKToken();
		// Long enough that a wrapping Base64 would break the line.
		String avatar = "Sir Galahad the Pure, Knight of the Round Table and Seeker";
		proxy.customerReport(game, "s1", avatar);
		CustomerReportActivity report = launch(CustomerReportActivity.class);
		String url = shadowOf((WebView) view(report, "webPage")).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://" + server.getHost() + "/webpage/webpage.php?"));
		assertEquals("REPORT", part(url, "action").getString("action"));
		JSONObject params = part(url, "params");
		assertEquals("s1", params.getString("serverID"));
		assertEquals("DEMO", params.getString("gameCode"));
		assertEquals(token, params.getString("sdktoken"));
		assertEquals(b64(avatar), params.getString("avatar"));
		assertEquals("Y", params.getString("base64"));
		view(report, "btnBack").performClick();
		assertTrue(report.isFinishing());

		// Three parallel lists are indexed by i, e.g. i = 1 pairs showGameNewsPage,
		// GameNewsPageActivity and "GAME_NEWS". The action text need not match the enum name:
		// EVENT_PAGE loads as "EVENT".
		List<BiConsumer<Activity, String>> shows = Arrays.asList(proxy::showEventPage, proxy::showGameNewsPage,
				proxy::showGameBonusPage, proxy::showMemberInfoPage);
		List<Class<? extends CustomerReportActivity>> screens = Arrays.asList(EventPageActivity.class,
				GameNewsPageActivity.class, GameBonusPageActivity.class, MemberInfoPageActivity.class);
		String[] actions = {"EVENT", "GAME_NEWS", "GAME_BONUS", "MEMBER_INFO"};
		for (int i = 0; i < actions.length; i++) {
			shows.get(i).accept(game, "s2");
			String pageUrl = shadowOf((WebView) view(launch(screens.get(i)), "webPage")).getLastLoadedUrl();
			assertEquals(actions[i], part(pageUrl, "action").getString("action"));
			JSONObject p = part(pageUrl, "params");
			assertEquals(actions[i], "s2", p.getString("serverID"));
			assertEquals(actions[i], "DEMO", p.getString("gameCode"));
			assertEquals(actions[i], token, p.getString("sdktoken"));
		}
	}

	@Test
	public void openWebURLViewsThePageWithServerGameAvatarAndToken() throws Exception {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		// The server and avatar stored here are what openWebURL puts into params. That page opens
		// through a view intent instead of the in-app WebView.
		proxy.setAvatarInfo("s9", "Knight");
		proxy.openWebURL(JMFSDKConfig.SDKUrl.URL_GAME_INFO);
		Intent intent = nextStarted();
		assertEquals("URL_GAME_INFO", page(intent));
		JSONObject params = part(intent.getDataString(), "params");
		assertEquals("s9", params.getString("serverID"));
		assertEquals("DEMO", params.getString("gameCode"));
		assertEquals(b64("Knight"), params.getString("avatar"));
		assertEquals("Y", params.getString("base64"));
		assertEquals(proxy.getLoginHelper().getSDKToken(), params.getString("sdktoken"));
	}

	@Test
	public void shareTextToLineViewsTheTextOrToastsWithoutLine() {
		JMFSDKProxy proxy = init();
		// The text holds "&", "%", "/" and "?" to check that the share URI escapes them and that
		// they decode back intact.
		String text = "Join me & win 100% more/today?";
		proxy.shareTextToLine(text);
		Intent line = nextStarted();
		assertEquals(Intent.ACTION_VIEW, line.getAction());
		assertEquals("line", line.getData().getScheme());
		// What LINE reads back once it decodes the URI.
		assertEquals("//msg/text/" + text, line.getData().getSchemeSpecificPart());

		// With activity checking on, an intent that nothing resolves fails, as on a device without
		// LINE. The proxy then starts nothing and shows a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		proxy.shareTextToLine(text);
		assertNull(nextStarted());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookShareAndInviteAnswerTheirOwnCallbacksAndCancelStaysSilent() {
		JMFSDKProxy proxy = init();
		List<String> shares = new CopyOnWriteArrayList<>();
		List<String> invites = new CopyOnWriteArrayList<>();
		// Arms one completed share with the post ID "post-7" and one completed invite, each for
		// the next dialog only.
		ShareDialog.completeNextShare("post-7");
		AppInviteDialog.completeNextInvite();
		proxy.facebookShare("Title", "Text", "http://example.com/demo", shares::add);
		proxy.facebookInvite("http://example.com/app", "http://example.com/app.png", invites::add);
		// Each FacebookUtilActivity finishes as soon as its dialog answers.
		assertTrue(launch(FacebookUtilActivity.class).isFinishing());
		assertTrue(launch(FacebookUtilActivity.class).isFinishing());
		assertEquals(Collections.singletonList("post-7"), shares);
		// An invite reports its result as a small JSON object rather than an ID.
		assertEquals(Collections.singletonList("{\"didComplete\":1}"), invites);

		proxy.facebookShare("Title", "Text", "http://example.com/demo", shares::add);
		assertTrue(launch(FacebookUtilActivity.class).isFinishing());
		proxy.facebookInvite("http://example.com/app", "http://example.com/app.png", invites::add);
		assertTrue(launch(FacebookUtilActivity.class).isFinishing());
		// Nothing is armed for the second round, so neither callback runs and each list keeps its
		// single entry.
		assertEquals(1, shares.size());
		assertEquals(1, invites.size());
	}

	@Test
	public void floatButtonAndPanelServeTheSignedInGame() throws Exception {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		proxy.showFloatButton();
		ViewGroup holder = view(game, "floatbuttonpanel");
		// The float button is the first child of the holder view added to the game screen.
		SDKQuickButton button = (SDKQuickButton) holder.getChildAt(0);
		assertNotNull(button);
		// The bonus row shows once the float-panel config has loaded.
		await(() -> {
			proxy.hideQuickPanel();
			proxy.showQuickPanel();
			return view(game, "btnSet_bonusEvents").getVisibility() == View.VISIBLE;
		});
		// A guest shows the guest group and hides the alias group.
		assertEquals(View.VISIBLE, view(game, "grpGuest").getVisibility());
		assertEquals(View.GONE, view(game, "grpAlias").getVisibility());
		view(game, "btnIcon_faq").performClick();
		// Tapping a panel icon closes the panel before it opens the page.
		assertNull(view(game, "quickPanel"));
		assertEquals("URL_FAQ", page(nextStarted()));

		String base = "https://" + server.getHost();
		// The previous tap closed the panel, so it is reopened before each icon.
		proxy.showQuickPanel();
		view(game, "btnIcon_fbInvite").performClick();
		Intent invite = launch(FacebookUtilActivity.class).getIntent();
		assertEquals("invite", invite.getStringExtra("action"));
		assertEquals(base + "/app/demo", invite.getStringExtra("appLink"));
		assertEquals(base + "/webpage/img/demo.png", invite.getStringExtra("previewImageUrl"));
		proxy.showQuickPanel();
		view(game, "btnIcon_fbShre").performClick();
		Intent share = launch(FacebookUtilActivity.class).getIntent();
		assertEquals("share", share.getStringExtra("action"));
		assertEquals("demo", share.getStringExtra("shareTitle"));
		assertEquals("Play demo", share.getStringExtra("shareDescription"));
		assertEquals(base + "/webpage/demo", share.getStringExtra("shareUrl"));

		// A tap on the button opens the panel; its hide row removes panel and button.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
		view(game, "grpHideQuickButton").performClick();
		assertNull(view(game, "quickPanel"));
		assertNull(view(game, "floatbuttonpanel"));
		// Hiding detaches the button from any parent as well as removing the holder.
		assertNull(button.getParent());

		// Shown again from another screen, the button joins that screen.
		Activity other = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		// Initialising with another activity moves the SDK to that screen. Idling the main looper
		// lets posted UI work run before the button is looked up there.
		proxy.init(other, key(server.getHost(), "APK"));
		proxy.showFloatButton();
		shadowOf(Looper.getMainLooper()).idle();
		// The same button instance is reused, not a new one.
		assertEquals(button, ((ViewGroup) view(other, "floatbuttonpanel")).getChildAt(0));
	}

	@Test
	public void panelAccountRowsNeedSignInAndBonusEventsNeedAnAlias() throws Exception {
		JMFSDKProxy proxy = init();
		proxy.showFloatButton();
		proxy.showQuickPanel();
		// Before sign-in, each of the three rows only shows a toast: three toasts, nothing
		// started, and the panel stays open.
		for (String id : new String[] {"btnIcon_setAlias", "btnIcon_setPwd", "btnIcon_bonusEvents"}) {
			view(game, id).performClick();
		}
		assertEquals(3, ShadowToast.shownToastCount());
		assertNull(nextStarted());
		assertNotNull(view(game, "quickPanel"));

		signInAsGuest(proxy);
		view(game, "btnIcon_setPwd").performClick();
		assertEquals("URL_SET_PWD", page(nextStarted()));
		proxy.showQuickPanel();
		// A guest without an alias gets a dialog instead of the page, and its negative button
		// closes the panel.
		view(game, "btnIcon_bonusEvents").performClick();
		assertNull(nextStarted());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view(game, "quickPanel"));
		SetAliasAccountActivity bind = launch(SetAliasAccountActivity.class);
		((EditText) view(bind, "editAccount")).setText("hero");
		((EditText) view(bind, "editPassword")).setText("secret");
		// The bind request runs on its own thread and the screen finishes only on success, so the
		// test waits for that.
		view(bind, "btnSubmit").performClick();
		await(bind::isFinishing);

		proxy.showQuickPanel();
		// After binding, the alias group replaces the guest group, and the bonus events row opens
		// its page.
		assertEquals(View.VISIBLE, view(game, "grpAlias").getVisibility());
		assertEquals(View.GONE, view(game, "grpGuest").getVisibility());
		view(game, "btnIcon_bonusEvents").performClick();
		assertEquals("URL_BONUS_EVENTS", page(nextStarted()));
	}

	@Test
	public void panelWaitsForItsConfigAndFetchesItAtMostTwice() throws Exception {
		// Serves a config without the share keys, held back until the gate opens.
		CountDownLatch gate = new CountDownLatch(1);
		// Records the path of each config request, to count how many fetches the panel makes.
		List<String> fetched = new CopyOnWriteArrayList<>();
		HttpsServer config = httpsServer(exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = "{\"BonusButton\":\"T\",\"AppLink\":\"http://a/app\",\"PreviewImageUrl\":\"http://a/app.png\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		JMFSDKProxy proxy = JMFSDKProxy.getInstance();
		// Points the SDK at the local server, so the config request blocks on the gate.
		proxy.init(game, key("127.0.0.1:" + config.getAddress().getPort(), "APK"));

		proxy.showFloatButton();
		proxy.showQuickPanel();
		// The bonus row stays hidden while the config has not arrived.
		assertEquals(View.GONE, view(game, "btnSet_bonusEvents").getVisibility());
		view(game, "btnIcon_fbInvite").performClick();
		// The invite tap starts nothing yet, but it is not dropped: once the gate opens,
		// FacebookUtilActivity starts with the served AppLink.
		assertNull(nextStarted());
		gate.countDown();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("http://a/app", launch(FacebookUtilActivity.class).getIntent().getStringExtra("appLink"));

		proxy.showQuickPanel();
		assertEquals(View.VISIBLE, view(game, "btnSet_bonusEvents").getVisibility());
		// The served config lacks the share keys, so a share tap fetches the config again. After
		// that second fetch, nothing starts.
		view(game, "btnIcon_fbShre").performClick();
		await(() -> fetched.size() == 2);
		settle();
		assertNull(nextStarted());
		String path = "/webpage/js/floatpanelconfig_demo.js";
		// Exactly two fetches of the same config path: the first for the panel and one retry for
		// the share.
		assertEquals(Arrays.asList(path, path), fetched);
		config.stop(0);
	}
}
