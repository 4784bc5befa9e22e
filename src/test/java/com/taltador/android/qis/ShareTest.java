/*
 * Checks that sharing from the More screen adds points for each successful share and none for a
 * failed or cancelled one. The ShareDialog and Twitter classes used here expose static nextResult
 * fields, which tests set to choose each share's outcome, and ShareDialog's lastContent holds what
 * was shared. E-mail sharing goes through a chooser started for a result, which the test answers
 * by hand. Points are read from the session through waitPoints and, for what the backend keeps,
 * from a reloaded account.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.share.widget.ShareDialog;
import com.sugree.twitter.Twitter;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Sharing the app from the More screen by Facebook, Twitter or e-mail, for points.
 */
public class ShareTest extends QisTest {

	@After
	public void sharesSucceed() {
		// nextResult is static and outlives a test, so after each test both are reset to success;
		// an error or cancel set by one test cannot leak into the next.
		ShareDialog.nextResult = ShareDialog.RESULT_SUCCESS;
		Twitter.nextResult = Twitter.RESULT_SUCCESS;
	}

	/**
	 * Opens More the way a user does, through the home tile, and checks that the tile started
	 * qisMoreAct before launching it.
	 */
	static qisMoreAct openMore() {
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "more");
		Intent intent = nextStarted(home);
		assertEquals(qisMoreAct.class.getName(), AccountTest.className(intent));
		return launch(qisMoreAct.class, intent);
	}

	/**
	 * Polls because the award arrives asynchronously after the share; the session count must equal
	 * points exactly.
	 */
	static void waitPoints(final int points) {
		waitFor(points + " points", new Callable<Boolean>() {
			public Boolean call() {
				return AccountTest.session().getPoints() == points;
			}
		});
	}

	@Test
	public void eachShareEarnsPoints() {
		Members.signUp();
		// Sign-up starts at 50 points and each of the three shares adds 10: 60, 70, then 80.
		assertEquals(50, AccountTest.session().getPoints());
		qisMoreAct more = openMore();
		AccountTest.loadBrandSettings(more);

		more.findViewById(R.id.btnFbShare).performClick();
		waitPoints(60);
		assertEquals("Thanks for sharing! You earned 10 points.", toast());
		// the brand's words and link
		assertEquals("I book my haircuts with the Demo Salon app.", ShareDialog.lastContent.getContentDescription());
		assertEquals("http://127.0.0.1:18089/qis/app", ShareDialog.lastContent.getContentUrl().toString());

		more.findViewById(R.id.btnTwitterShare).performClick();
		waitPoints(70);

		more.findViewById(R.id.btnEmailShare).performClick();
		// E-mail shares have no direct success signal; the award follows the chooser's result,
		// here RESULT_OK.
		IntentForResult mail = shadowOf(more).getNextStartedActivityForResult();
		assertEquals(11001, mail.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, mail.intent.getAction());
		shadowOf(more).receiveResult(mail.intent, Activity.RESULT_OK, null);
		waitPoints(80);
		// the backend keeps them
		assertEquals(80L, AccountTest.reload().getParam("points"));
	}

	@Test
	public void aFailedOrCancelledShareEarnsNothing() {
		Members.signUp();
		qisMoreAct more = openMore();
		ShareDialog.nextResult = ShareDialog.RESULT_ERROR;
		more.findViewById(R.id.btnFbShare).performClick();
		AccountTest.waitToast(more.getString(R.string.alertFbShareAppFail));

		Twitter.nextResult = Twitter.RESULT_CANCEL;
		more.findViewById(R.id.btnTwitterShare).performClick();
		more.findViewById(R.id.btnEmailShare).performClick();
		IntentForResult mail = shadowOf(more).getNextStartedActivityForResult();
		shadowOf(more).receiveResult(mail.intent, Activity.RESULT_CANCELED, null);
		// No point change is awaited for the cancelled shares, so the main looper is drained
		// before checking that server and session both still hold the sign-up 50.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50L, AccountTest.reload().getParam("points"));
		assertEquals(50, AccountTest.session().getPoints());
	}

	@Test
	public void aGuestIsAskedToSignInForPoints() {
		Members.signOut();
		qisMoreAct more = openMore();
		// A signed-out user tapping a share gets a sign-in prompt as a toast.
		more.findViewById(R.id.btnFbShare).performClick();
		AccountTest.waitToast("Please sign in first.");
	}
}
