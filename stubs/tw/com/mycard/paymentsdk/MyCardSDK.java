// Stand-in for the MyCard payment SDK's MyCardSDK (billing): no MyCard here, so every payment comes back unpaid
// (RESULT_CANCELED) unless a test armed one with payNext (one-shot: serves the next payment only).
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
	private static final int REQUEST_CODE = 9999;
	private static final AtomicBoolean PAY_NEXT = new AtomicBoolean();
	private final Activity activity;

	public MyCardSDK(Activity activity) {
		this.activity = activity;
	}

	public void StartPayActivityForResult(boolean sandBoxMode, String authCode) {
		if (!PAY_NEXT.getAndSet(false)) {
			deliver(activity, REQUEST_CODE, Activity.RESULT_CANCELED, null);
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("returnCode", "1").put("returnMsg", "OK").put("payResult", "3").put("facTradeSeq", authCode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		deliver(activity, REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, result.toString()));
	}

	/** Test hook: the next payment succeeds. */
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
