// Stand-in for the Facebook SDK's FacebookException (its error type): no Facebook here, just a RuntimeException with a message.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
