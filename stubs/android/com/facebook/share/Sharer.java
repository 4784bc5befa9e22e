package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer (see com.facebook.FacebookSdk).
 */
public interface Sharer {

	class Result {
	}
}
