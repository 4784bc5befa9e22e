package com.sugree.twitter;

/**
 * Stand-in for the sugree library's TwitterError (see Twitter).
 */
public class TwitterError extends Throwable {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public TwitterError(String message, String type, int code) {
		super(message);
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
