package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginManager (see com.facebook.FacebookSdk): logOut forgets
 * the sign-in, which the stand-in never has.
 */
public class LoginManager {

	private static LoginManager instance;

	private boolean loggedIn = false;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logOut() {
		loggedIn = false;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
}
