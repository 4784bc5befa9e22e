package com.sugree.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the sugree library's AsyncTwitterRunner (see Twitter): logout forgets the tokens
 * and answers onComplete on the main thread; no network.
 */
public class AsyncTwitterRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onTwitterError(TwitterError e);
	}

	private final Twitter twitter;

	public AsyncTwitterRunner(Twitter twitter) {
		this.twitter = twitter;
	}

	public void logout(final Context context, final RequestListener listener) {
		final String response = twitter.logout(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
