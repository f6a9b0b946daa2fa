/*
 * Checks that the AppsFlyer logger's init and each of its Track calls sends an event to the
 * platform's tracking endpoint, and compares every field of those events in call order. After each
 * call awaitEvents waits for the count to grow, because requests run on their own threads and
 * would otherwise arrive in any order. A key pointing at a dead host shows that a failed send
 * throws nothing and leaves the platform with no events.
 */
package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.rendanex.sdk.logger.JMFSDKAppsFlyerLogger;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 21: every tracked event reaches the platform's LOG_TRACK. */
public class TrackingTest extends SdkTestSupport {

	private JMFSDKAppsFlyerLogger start(String host) {
		// startPlatform clears this singleton before each test, so init here sees a fresh logger.
		JMFSDKAppsFlyerLogger logger = JMFSDKAppsFlyerLogger.getInstance();
		logger.init(game, key(host, "APK"));
		// Only loopback traffic: AppsFlyer's own reporting stops here.
		AppsFlyerLib.getInstance().stopTracking(true, game);
		return logger;
	}

	private List<Map<String, String>> awaitEvents(int count) {
		await(() -> server.getTrackedEvents().size() >= count);
		return server.getTrackedEvents();
	}

	private static void assertEvent(Map<String, String> event, String name, String serverID, String suid, String guid,
			String item, String value, String currency) {
		// All fields are joined with "|", so one assertEquals shows every difference at once. pack
		// is always pack1, the first part of the P field that key() builds,
		// "pack1.game1.DEMO.APK.vendor1".
		String actual = event.get("eventName") + "|" + event.get("serverID") + "|" + event.get("suid") + "|" + event.get("guid")
				+ "|" + event.get("eventItem") + "|" + event.get("eventValue") + "|" + event.get("currency") + "|" + event.get("pack");
		assertEquals(name + "|" + serverID + "|" + suid + "|" + guid + "|" + item + "|" + value + "|" + currency + "|pack1", actual);
	}

	@Test
	public void initAndEachTrackCallReachThePlatform() {
		JMFSDKAppsFlyerLogger logger = start(server.getHost());
		// Event 0 is StartApp, sent by init before any Track call.
		awaitEvents(1);
		logger.TrackSignIn("u1");
		awaitEvents(2);
		logger.TrackNewGameUID("u1", "g1");
		awaitEvents(3);
		logger.TrackRoleCreated("u1", "s1", "g1");
		awaitEvents(4);
		logger.TrackEntryGame("u1", "s1", "g1");
		awaitEvents(5);
		logger.TrackPurchase("u1", "s1", "g1", "gem_90", 2.5f, "TWD");
		awaitEvents(6);
		logger.TrackSpend("u1", "s1", "g1", "shop", "sword", 30);
		awaitEvents(7);
		// TrackAction takes the event name first and the server ID before the user, unlike the
		// other calls.
		logger.TrackAction("Quest", "s1", "u1", "g1", "q7", "3", "USD");
		List<Map<String, String>> events = awaitEvents(8);
		assertEvent(events.get(0), "StartApp", "", "", "", "", "", "");
		assertEvent(events.get(1), "SignIn", "", "u1", "", "", "", "");
		assertEvent(events.get(2), "GameUID", "", "u1", "g1", "", "", "");
		assertEvent(events.get(3), "RoleCreated", "s1", "u1", "g1", "", "", "");
		assertEvent(events.get(4), "EntryGame", "s1", "u1", "g1", "", "", "");
		// The float 2.5f arrives as the text 2.5.
		assertEvent(events.get(5), "IAP", "s1", "u1", "g1", "gem_90", "2.5", "TWD");
		// TrackSpend joins its two names with a hyphen, so shop and sword become shop-sword, with
		// 30 as the value and no currency.
		assertEvent(events.get(6), "Spend", "s1", "u1", "g1", "shop-sword", "30", "");
		assertEvent(events.get(7), "Quest", "s1", "u1", "g1", "q7", "3", "USD");
	}

	@Test
	public void aFailedRequestIsHarmless() throws Exception {
		JMFSDKAppsFlyerLogger logger = start(deadHost());
		logger.TrackSignIn("u1");
		// The settle gives the failed request time to finish; the local server, which the key no
		// longer names, records nothing, not even StartApp.
		settle();
		assertEquals(0, server.getTrackedEvents().size());
	}
}
