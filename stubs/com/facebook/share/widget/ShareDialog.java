// Stand-in for the Facebook SDK's ShareDialog (a sharing service): no Facebook here, so every share is cancelled
// at once unless a test armed one with completeNextShare (one-shot: serves the next share only).
package com.facebook.share.widget;

import android.app.Activity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import java.util.concurrent.atomic.AtomicReference;

public class ShareDialog {
	private static final AtomicReference<String> NEXT_POST_ID = new AtomicReference<>();
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void show(ShareLinkContent content) {
		String postId = NEXT_POST_ID.getAndSet(null);
		if (callback == null) return;
		if (postId != null) callback.onSuccess(new Sharer.Result(postId));
		else callback.onCancel();
	}

	/** Test hook: the next share succeeds with this post id. */
	public static void completeNextShare(String postId) {
		NEXT_POST_ID.set(postId);
	}
}
