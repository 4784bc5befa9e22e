package com.sugree.twitter;

/**
 * Stand-in for the sugree library's TwitterError (see Twitter).
 */
public class TwitterError extends Throwable {

	private static final long serialVersionUID = 1L;

	private int errorCode = 0;
	private String errorType;

	public TwitterError(String message) {
		super(message);
	}

	public TwitterError(String message, String type, int code) {
		super(message);
		errorType = type;
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}
}
