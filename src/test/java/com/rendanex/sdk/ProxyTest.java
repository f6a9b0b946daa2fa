/*
 * Drives the SDK's singleton proxy through init, login and logout under Robolectric, checking what
 * the game's callback receives and which screen gets started. Each test starts from init() in
 * SdkTestSupport, which clears the singleton before every test and points the key at the local
 * HTTPS platform server. A second init within one test acts as a restart that reads the sign-in
 * back from storage. Login answers arrive in the shared results list, and names of closed SDK
 * screens arrive in closed.
 */
package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.util.LoginHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1, 2, 7 and 16: init, login, logout and the UI-close callback. */
public class ProxyTest extends SdkTestSupport {
	/**
	 * A stored sign-in record with code 1 and UID 42 whose SDKToken the platform refuses;
	 * setSignInData puts it in place so init or login has a token to check.
	 */
	private static final String STALE = "{\"code\":\"1\",\"msg\":\"\",\"SDKToken\":\"stale\",\"UID\":\"42\","
			+ "\"UIDType\":\"guest\",\"hasAlias\":\"F\",\"isNewUID\":\"F\",\"pk\":\"\"}";

	@Test
	public void initRestoresCachedSignInAndLoginAnswersItOnce() {
		String uid = signInAsGuest(init());

		// A restart: init and login back to back with the stored token.
		JMFSDKProxy proxy = init();
		assertEquals(uid, proxy.getLoginHelper().getUID());
		// With the token restored by init, login checks it against the server instead of opening
		// the login screen, so nextStarted stays null.
		proxy.login(game, callback);
		await(() -> !results.isEmpty());
		// The settle after await gives a possible second answer time to arrive, so the
		// singleton-list check also catches a double callback.
		settle();
		assertEquals(java.util.Collections.singletonList(uid), results);
		assertTrue(proxy.getLoginHelper().hasData());
		assertEquals(null, nextStarted());
	}

	@Test
	public void refusedTokenClearsTheCachedSignIn() {
		JMFSDKProxy proxy = init();
		proxy.getLoginHelper().setSignInData(STALE);

		// The second init restores UID 42 before the token check returns; the await then waits for
		// the refusal to clear the record, and a fresh LoginHelper shows storage itself was
		// cleared.
		LoginHelper restored = init().getLoginHelper();
		assertEquals("42", restored.getUID());
		await(() -> !restored.hasData());
		assertFalse(new LoginHelper(game).hasData());
	}

	@Test
	public void loginGoesOnToTheLoginScreenWhenTheTokenCheckGetsAnEmptyOrUndecodableReply() throws Exception {
		// Both hosts answer 200, one with no body and one with text that is not Base64; either way
		// login must fall through to the login screen and drop the record.
		for (String host : new String[] {emptyHost(), replyHost(NOT_BASE64)}) {
			JMFSDKProxy proxy = JMFSDKProxy.getInstance();
			proxy.init(game, key(host, "APK"));
			proxy.getLoginHelper().setSignInData(STALE);
			proxy.login(game, callback);
			// The token check runs off the main thread, so the test waits for a started activity
			// before launch consumes it.
			await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			launch(LoginEntryActivity.class);
			assertFalse(proxy.getLoginHelper().hasData());
		}
	}

	@Test
	public void loginWithoutSignInOpensTheLoginScreenAndBackReportsLogin() {
		JMFSDKProxy proxy = init();
		proxy.login(game, callback);
		LoginEntryActivity entry = launch(LoginEntryActivity.class);
		// Back on the login screen finishes it, reports the close name Login and answers no login
		// result.
		view(entry, "btnBack").performClick();
		assertTrue(entry.isFinishing());
		assertEquals(java.util.Collections.singletonList("Login"), closed);
		assertTrue(results.isEmpty());

		proxy.login(game, callback);
		LoginEntryActivity again = launch(LoginEntryActivity.class);
		// The system back press takes the same path as btnBack, so closed grows to two.
		again.onBackPressed();
		assertEquals(2, closed.size());
	}

	@Test
	public void logoutSurvivesARestart() {
		JMFSDKProxy proxy = init();
		signInAsGuest(proxy);
		// logout must clear the in-memory record and storage alike, so the restarted proxy has
		// nothing and login opens the login screen again.
		proxy.logout();
		assertFalse(proxy.getLoginHelper().hasData());

		JMFSDKProxy restarted = init();
		assertFalse(restarted.getLoginHelper().hasData());
		restarted.login(game, callback);
		launch(LoginEntryActivity.class);
	}
}
