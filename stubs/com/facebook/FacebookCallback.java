// Stand-in for the Facebook SDK's FacebookCallback (result listener for sign-in and sharing): no Facebook here.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
