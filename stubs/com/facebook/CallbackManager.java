// Stand-in for the Facebook SDK's CallbackManager (routes activity results to callbacks): no Facebook here;
// the stand-in dialogs hand results on at once, so onActivityResult never has anything to handle.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return (requestCode, resultCode, data) -> false;
		}
	}
}
