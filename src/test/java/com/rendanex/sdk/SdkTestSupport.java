package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import com.rendanex.platform.PlatformServer;
import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.util.ResourceHelper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the platform stand-in and a game activity; helpers that play the host's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
	protected static final String HASH = "0123456789abcdef0123456789abcdef";
	/** A reply that Base64 can't decode, as an error page would be. */
	protected static final String NOT_BASE64 = "<p>error=1</p>";
	protected PlatformServer server;
	protected Activity game;
	protected final List<String> results = new CopyOnWriteArrayList<>();
	protected final IJMFSDKProxyCallback callback = results::add;
	protected final List<String> closed = new CopyOnWriteArrayList<>();

	@Before
	public void startPlatform() throws Exception {
		for (Class<?> c : new Class<?>[] {JMFSDKProxy.class, com.rendanex.sdk.logger.JMFSDKAppsFlyerLogger.class}) {
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The device trusts the platform's certificate, as it would a real server's.
		HttpsURLConnection.setDefaultSSLSocketFactory(PlatformServer.sslContext().getSocketFactory());
		server = new PlatformServer(HASH);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopPlatform() {
		server.stop();
	}

	protected static String key(String host, String channel) {
		String json = "{\"G\":\"Demo\",\"P\":\"pack1.game1.DEMO." + channel + ".vendor1\",\"A\":\"\","
				+ "\"F\":\"fbapp.demo.secret\",\"D\":\"" + host + "\"}";
		return HASH + "." + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
	}

	protected JMFSDKProxy init(String channel) {
		JMFSDKProxy proxy = JMFSDKProxy.getInstance();
		proxy.init(game, key(server.getHost(), channel));
		proxy.setSDKUICloseCallback(closed::add);
		return proxy;
	}

	protected JMFSDKProxy init() {
		return init("APK");
	}

	/** A host whose port answers nothing: requests fail to connect. */
	protected static String deadHost() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "127.0.0.1:" + port;
	}

	/** A host that answers every request with an empty body. */
	protected static String emptyHost() throws Exception {
		return replyHost(null);
	}

	/** An HTTPS server on loopback, with the platform stand-in's certificate, serving every path by the handler. */
	protected static HttpsServer httpsServer(HttpHandler handler) throws Exception {
		HttpsServer host = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.setHttpsConfigurator(new HttpsConfigurator(PlatformServer.sslContext()));
		host.createContext("/", handler);
		host.start();
		return host;
	}

	/** A host that answers every request with the body (empty if null), or a listed path with its own. */
	protected static String replyHost(String body, String... pathsAndBodies) throws Exception {
		HttpsServer host = httpsServer(exchange -> {
			String reply = body;
			for (int i = 0; i < pathsAndBodies.length; i += 2) {
				if (exchange.getRequestURI().getPath().equals(pathsAndBodies[i])) {
					reply = pathsAndBodies[i + 1];
				}
			}
			byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return "127.0.0.1:" + host.getAddress().getPort();
	}

	/** Runs the main looper until the condition holds (requests run on threads of their own). */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Lets pending requests finish and their UI work run, where nothing is to be waited for. */
	protected static void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the screen the SDK started last, as the system would; checks its class. */
	protected static <T extends Activity> T launch(Class<T> cls) {
		Intent intent = nextStarted();
		assertNotNull("no screen started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(Activity activity, String id) {
		return (T) activity.findViewById(ResourceHelper.getResourceIdentifier(activity, "id", id));
	}

	protected static void setDeviceId(String imei) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(imei);
	}

	/** Signs in as a guest through the login screen, as a player would; returns the UID. */
	protected String signInAsGuest(JMFSDKProxy proxy) {
		setDeviceId("356938035643809");
		List<String> uids = new CopyOnWriteArrayList<>();
		proxy.login(game, uids::add);
		LoginEntryActivity entry = launch(LoginEntryActivity.class);
		view(entry, "btnGuestLogin").performClick();
		await(() -> !uids.isEmpty());
		return uids.get(0);
	}
}
