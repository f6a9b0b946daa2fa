// Stand-in for the FriDay payment SDK's HfPlatform (billing): no FriDay here, so every purchase comes back unpaid
// (RESULT_CANCELED) unless a test armed one with payNext (one-shot: serves the next purchase only).
package com.hiiir.friday.platform;

import android.app.Activity;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

public class HfPlatform {
	private static final int REQUEST_CODE = 10001;
	private static final HfPlatform INSTANCE = new HfPlatform();
	private static final AtomicBoolean PAY_NEXT = new AtomicBoolean();

	public static HfPlatform getInstance() {
		return INSTANCE;
	}

	public void buy(HfPayInfo info, Activity activity) {
		if (!PAY_NEXT.getAndSet(false)) {
			deliver(activity, REQUEST_CODE, Activity.RESULT_CANCELED, null);
			return;
		}
		String sn = "SN" + Long.toHexString(ThreadLocalRandom.current().nextLong());
		HfPayRes res = new HfPayRes(sn, info.getProductId(), (int) Math.round(info.getProductPrice()), info.getCustId());
		deliver(activity, REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("order_result", res));
	}

	/** Test hook: the next purchase succeeds. */
	public static void payNext() {
		PAY_NEXT.set(true);
	}

	private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
		activity.runOnUiThread(() -> {
			try {
				Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				m.setAccessible(true);
				m.invoke(activity, requestCode, resultCode, data);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
