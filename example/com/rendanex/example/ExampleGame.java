package com.rendanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.rendanex.platform.PlatformServer;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.util.ResourceHelper;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game that starts the SDK and signs in as a guest, run under Robolectric against the platform
 * stand-in: mvn -B -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	static final String HASH = "0123456789abcdef0123456789abcdef";
	static String host;
	static volatile String uid;

	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String json = "{\"G\":\"Demo\",\"P\":\"pack1.game1.DEMO.APK.vendor1\",\"A\":\"\",\"F\":\"fbapp.demo.secret\",\"D\":\"" + host + "\"}";
			JMFSDKProxy.getInstance().init(this, HASH + "." + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
			JMFSDKProxy.getInstance().login(this, res -> uid = res);
		}
	}

	@Test
	public void run() throws Exception {
		// The device trusts the platform stand-in's certificate, as it would a real server's.
		HttpsURLConnection.setDefaultSSLSocketFactory(PlatformServer.sslContext().getSocketFactory());
		PlatformServer server = new PlatformServer(HASH);
		host = server.getHost();
		Robolectric.buildActivity(GameActivity.class).setup();

		// The host's part: show the screen the SDK started, on a device with an id, and tap Guest.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(LoginEntryActivity.class, started).setup().get();
		TelephonyManager tm = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		login.findViewById(ResourceHelper.getResourceIdentifier(login, "id", "btnGuestLogin")).performClick();
		for (int i = 0; i < 500 && uid == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Login callback got UID: " + uid);
		server.stop();
	}
}
