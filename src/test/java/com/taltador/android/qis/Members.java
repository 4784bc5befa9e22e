package com.taltador.android.qis;

import android.content.Context;

import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/**
 * Members for the tests: a fresh account made through the app's UserService and kept in the
 * SessionManager as the app's sign-in keeps it, or no one signed in.
 */
public class Members {

	private static final AtomicInteger next = new AtomicInteger();

	public static final String PASSWORD = "secret9";

	/** A new unique e-mail address. */
	public static String newEmail() {
		return "member" + System.nanoTime() + "-" + next.incrementAndGet() + "@example.com";
	}

	/** Signs up a new member (password PASSWORD) and signs it in on this phone; its e-mail. */
	public static String signUp() {
		String email = newEmail();
		final UserVO[] user = new UserVO[1];
		final Exception[] failure = new Exception[1];
		RESTfulClient.getInstance().getClientProxy(UserService.class).signUp("", email,
				com.taltador.utils.Base64.encodeBytes(PASSWORD.getBytes()), "", "android", "local", "test", "",
				new AsyncCallback() {
					public void success(Object result, Object id) {
						user[0] = UserVO.parse(result);
					}

					public void error(Exception e, Object id) {
						failure[0] = e;
					}
				});
		QisTest.waitFor("sign-up", new Callable<Boolean>() {
			public Boolean call() {
				return user[0] != null || failure[0] != null;
			}
		});
		if (user[0] == null || !user[0].isSuccess())
			throw new AssertionError("sign-up failed: " + (user[0] == null ? failure[0] : user[0].getRespDesc()));
		Context c = RuntimeEnvironment.getApplication();
		SessionManager.getInstance(c).init(user[0], c);
		return email;
	}

	/** A new member that exists at the backend but is not signed in on this phone. */
	public static String registered() {
		String email = signUp();
		signOut();
		return email;
	}

	public static void signOut() {
		Context c = RuntimeEnvironment.getApplication();
		SessionManager.getInstance(c).clear(c);
	}
}
