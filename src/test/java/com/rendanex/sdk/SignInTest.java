/*
 * Drives the login screen's guest, account and Facebook buttons, the Facebook web page screen and
 * the alias screen against the local platform server. Each test checks the UID the game receives,
 * the stored sign-in, and the alert or message shown on failure. Failures come from re-initing the
 * proxy with a key whose host is dead, empty or answers text that is not Base64, or whose hash is
 * altered, while the screen already open stays in use. LoginManager.signInNextLogin sets the token
 * the next Facebook login yields, and it must be called before that Facebook screen is launched.
 */
package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.rendanex.sdk.ui.AccountSignInActivity;
import com.rendanex.sdk.ui.FacebookSignInActivity;
import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.ui.SetAliasAccountActivity;
import com.rendanex.sdk.util.facebook.FacebookUtilActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 6 and 8: guest, account, Facebook and Facebook web sign-in, and the alias. */
public class SignInTest extends SdkTestSupport {

	private static String alertMessage() {
		// Returns null when no alert has been shown yet; otherwise it gives the message of the
		// most recent one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void fill(AccountSignInActivity screen, String account, String password) {
		((EditText) view(screen, "editAccount")).setText(account);
		((EditText) view(screen, "editPassword")).setText(password);
		// The account and password are set in place before submit, so each call sends exactly
		// those two values.
		view(screen, "btnSubmit").performClick();
	}

	@Test
	public void guestSignInAnswersTheUidAndKeepsItForTheDevice() {
		JMFSDKProxy proxy = init();
		// The device id is set first; without one the guest button only shows an alert, as the
		// next test checks.
		setDeviceId("356938035643809");
		proxy.login(game, callback);
		LoginEntryActivity entry = launch(LoginEntryActivity.class);
		view(entry, "btnGuestLogin").performClick();
		await(() -> entry.isFinishing());
		assertEquals(Collections.singletonList(proxy.getLoginHelper().getUID()), results);
		// The first guest sign-in on this device id is a new UID.
		assertTrue(proxy.getLoginHelper().isNewUID());

		proxy.logout();
		// After logout the same device id signs back in to the same UID, which is then no longer
		// new.
		assertEquals(results.get(0), signInAsGuest(proxy));
		assertFalse(proxy.getLoginHelper().isNewUID());
	}

	@Test
	public void guestSignInErrorsShowTheirMessageAndAnswerNothing() throws Exception {
		// A device without ids: an alert, nothing sent.
		JMFSDKProxy proxy = init();
		proxy.login(game, callback);
		LoginEntryActivity entry = launch(LoginEntryActivity.class);
		// No device id has been set in this test, so the click only alerts and the screen stays
		// open.
		view(entry, "btnGuestLogin").performClick();
		settle();
		assertTrue(alertMessage() != null);
		assertFalse(entry.isFinishing());

		// A key whose hash the server doesn't know: refused, the reply's msg is shown.
		setDeviceId("356938035643809");
		// replaceFirst turns the leading 0 of HASH into f, a hash the server does not know; the
		// refusal's msg text is what the alert shows.
		proxy.init(game, key(server.getHost(), "APK").replaceFirst("^0", "f"));
		view(entry, "btnGuestLogin").performClick();
		await(() -> "Invalid hash.".equals(alertMessage()));
		// A reply that is not Base64: an alert of its own.
		proxy.init(game, key(replyHost(NOT_BASE64), "APK"));
		view(entry, "btnGuestLogin").performClick();
		// The wait looks for an alert other than the previous one, since the latest dialog would
		// otherwise still satisfy it.
		await(() -> alertMessage() != null && !"Invalid hash.".equals(alertMessage()));

		// An empty reply shows its message; a failed connection only ends the loading.
		TextView txtMsg = view(entry, "txtMsg");
		View loading = view(entry, "pbLoading");
		proxy.init(game, key(emptyHost(), "APK"));
		view(entry, "btnGuestLogin").performClick();
		// The empty reply leaves a message in txtMsg once loading ends, while the dead host below
		// ends loading with txtMsg empty.
		await(() -> loading.getVisibility() != View.VISIBLE && txtMsg.getText().length() > 0);
		proxy.init(game, key(deadHost(), "APK"));
		view(entry, "btnGuestLogin").performClick();
		await(() -> loading.getVisibility() != View.VISIBLE && txtMsg.getText().length() == 0);
		settle();
		// None of these failures answered the game or stored a sign-in.
		assertFalse(entry.isFinishing());
		assertTrue(results.isEmpty());
		assertFalse(proxy.getLoginHelper().hasData());
	}

	@Test
	public void aliasBoundToAGuestSignsInWithItsAccount() {
		JMFSDKProxy proxy = init();
		String uid = signInAsGuest(proxy);
		// The guest is signed in, so setAliasAccount opens its screen; the next test shows it
		// opens nothing otherwise.
		proxy.setAliasAccount(game);
		SetAliasAccountActivity alias = launch(SetAliasAccountActivity.class);
		fill(alias, "alice", "secret");
		await(() -> alias.isFinishing());
		assertTrue(proxy.getLoginHelper().hasAlias());

		proxy.logout();
		proxy.login(game, callback);
		view(launch(LoginEntryActivity.class), "btnAccountLogin").performClick();
		AccountSignInActivity account = launch(AccountSignInActivity.class);
		fill(account, "alice", "secret");
		await(() -> account.isFinishing());
		// Account sign-in with the bound alias gives back the guest's UID.
		assertEquals(Collections.singletonList(uid), results);
	}

	@Test
	public void accountSignInChecksFieldsShowsRefusalAndGoesBack() throws Exception {
		JMFSDKProxy proxy = init();
		proxy.setAliasAccount(game);
		assertNull("no alias screen without a sign-in", nextStarted());

		proxy.login(game, callback);
		view(launch(LoginEntryActivity.class), "btnAccountLogin").performClick();
		AccountSignInActivity account = launch(AccountSignInActivity.class);
		// An empty password is caught on the screen itself: txtMsg gets a message and no alert
		// appears.
		fill(account, "alice", "");
		settle();
		assertTrue(((TextView) view(account, "txtMsg")).getText().length() > 0);
		assertNull(alertMessage());

		fill(account, "alice", "wrong");
		// A wrong password brings the server's refusal text as the alert.
		await(() -> "Wrong account or password.".equals(alertMessage()));
		proxy.init(game, key(replyHost(NOT_BASE64), "APK"));
		fill(account, "alice", "secret");
		// A non-Base64 reply shows the SDK's decode alert, and the screen stays open with no
		// answer to the game.
		await(() -> "解析資料發生錯誤!".equals(alertMessage()));
		assertFalse(account.isFinishing());
		assertTrue(results.isEmpty());

		// Back finishes the account screen and starts the login screen again.
		view(account, "btnBack").performClick();
		assertTrue(account.isFinishing());
		launch(LoginEntryActivity.class);
	}

	@Test
	public void facebookSignInAnswersTheLoginAndTheFacebookCallbacks() {
		JMFSDKProxy proxy = init();
		proxy.login(game, callback);
		view(launch(LoginEntryActivity.class), "btnFacebookLogin").performClick();
		LoginManager.signInNextLogin(new AccessToken("fbtoken", "fbapp", "fbuser"));
		FacebookUtilActivity login = launch(FacebookUtilActivity.class);
		// The Facebook screen finishes once the platform sign-in completes, and the login callback
		// gets the new UID.
		await(() -> login.isFinishing());
		String uid = proxy.getLoginHelper().getUID();
		assertEquals(Collections.singletonList(uid), results);

		List<String> fbResults = new CopyOnWriteArrayList<>();
		proxy.logout();
		// facebookSDKLogin answers its own callback; the same Facebook user with a new token maps
		// to the same UID.
		proxy.facebookSDKLogin(fbResults::add);
		LoginManager.signInNextLogin(new AccessToken("fbtoken2", "fbapp", "fbuser"));
		launch(FacebookUtilActivity.class);
		await(() -> !fbResults.isEmpty());
		assertEquals(Collections.singletonList(uid), fbResults);
	}

	@Test
	public void facebookCancelOrFailedRequestReturnsToTheLoginScreen() throws Exception {
		JMFSDKProxy proxy = init();
		proxy.facebookSDKLogin(callback);
		// No token is set, so the Facebook screen finishes at once and the login screen is started
		// again.
		FacebookUtilActivity cancelled = launch(FacebookUtilActivity.class);
		assertTrue(cancelled.isFinishing());
		launch(LoginEntryActivity.class);

		proxy.init(game, key(deadHost(), "APK"));
		proxy.facebookSDKLogin(callback);
		LoginManager.signInNextLogin(new AccessToken("fbtoken", "fbapp", "fbuser"));
		FacebookUtilActivity failed = launch(FacebookUtilActivity.class);
		// With a dead host the platform request fails, the Facebook screen finishes and the login
		// screen is started again.
		await(() -> failed.isFinishing());
		launch(LoginEntryActivity.class);

		// A reply that is not Base64: an alert, whose button goes back.
		proxy.init(game, key(replyHost(NOT_BASE64), "APK"));
		proxy.facebookSDKLogin(callback);
		LoginManager.signInNextLogin(new AccessToken("fbtoken", "fbapp", "fbuser"));
		launch(FacebookUtilActivity.class);
		await(() -> "解析資料發生錯誤!".equals(alertMessage()));
		// The negative button of the decode alert leads back to the login screen, and no answer
		// reached the game.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		launch(LoginEntryActivity.class);
		assertTrue(results.isEmpty());
	}

	@Test
	public void facebookWebSignInStoresTheSignInOrAlertsOnFailure() throws Exception {
		JMFSDKProxy proxy = init();
		proxy.login(game, callback);
		// This discards the login screen that login started; the web sign-in screen is then built
		// directly.
		nextStarted();
		FacebookSignInActivity page = org.robolectric.Robolectric.buildActivity(FacebookSignInActivity.class).setup().get();
		WebView web = view(page, "webPage");
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("/fbauth/fbauth.php"));

		// The Facebook page hands back a token; the screen has the platform sign it in.
		client.onPageFinished(web, "https://" + server.getHost() + "/fbauth/fbauth-token?fbuid=fbweb&token=tok");
		String signIn = shadowOf(web).getLastLoadedUrl();
		assertTrue(signIn.contains("/fbauth/callback/fbSignIn.php") && signIn.contains("&fbuid=fbweb&token=tok&hash="));
		// The test fetches that URL itself without following redirects, reads the success page
		// from the Location header, and feeds it to onPageFinished, which must finish the screen
		// and answer the UID.
		HttpURLConnection conn = (HttpURLConnection) new URL(signIn).openConnection();
		conn.setInstanceFollowRedirects(false);
		String success = conn.getHeaderField("Location");
		client.onPageFinished(web, success);
		assertTrue(page.isFinishing());
		assertEquals(Collections.singletonList(proxy.getLoginHelper().getUID()), results);

		// A failure page, and a success page whose data is not Base64, each alert.
		for (String path : new String[] {"/fbauth/fbauth-fail.php", "/fbauth/fbauth-success.php?data=" + NOT_BASE64}) {
			// Resetting before each page makes alertMessage reflect only that page's alert.
			ShadowAlertDialog.reset();
			FacebookSignInActivity failing = org.robolectric.Robolectric.buildActivity(FacebookSignInActivity.class).setup().get();
			WebView failWeb = view(failing, "webPage");
			shadowOf(failWeb).getWebViewClient().onPageFinished(failWeb, "https://" + server.getHost() + path);
			settle();
			assertTrue(alertMessage() != null);
		}
		// Only the first, successful sign-in answered the game.
		assertEquals(1, results.size());
	}
}
