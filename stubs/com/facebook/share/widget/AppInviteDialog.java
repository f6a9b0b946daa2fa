// Stand-in for the Facebook SDK's AppInviteDialog (an app-invite service): no Facebook here, so every invite is
// cancelled at once unless a test armed one with completeNextInvite (one-shot: serves the next invite only).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppInviteDialog {
	private static final AtomicBoolean COMPLETE_NEXT = new AtomicBoolean();
	private FacebookCallback<Result> callback;

	public AppInviteDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		this.callback = callback;
	}

	public static boolean canShow() {
		return true;
	}

	public void show(AppInviteContent content) {
		boolean complete = COMPLETE_NEXT.getAndSet(false);
		if (callback == null) return;
		if (!complete) {
			callback.onCancel();
			return;
		}
		Bundle data = new Bundle();
		data.putInt("didComplete", 1);
		callback.onSuccess(new Result(data));
	}

	/** Test hook: the next invite completes. */
	public static void completeNextInvite() {
		COMPLETE_NEXT.set(true);
	}

	public static class Result {
		private final Bundle data;

		private Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}
}
