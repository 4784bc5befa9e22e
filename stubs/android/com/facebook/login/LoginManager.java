package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginManager (see com.facebook.FacebookSdk): the stand-in never
 * signs in, so logOut has nothing to forget.
 */
public class LoginManager {

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logOut() {
	}
}
