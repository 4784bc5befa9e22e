/*
 * These tests drive the home screen's daily version check from the outside. Each test sets the
 * build's version name and the member's sign-in state, launches DesktopActivity, then waits for
 * the screen it starts or the dialog it shows. The saved ProfileVersion times are read afterwards
 * to see whether the check and the user reload were recorded as done today.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.taltador.android.qis.AccountTest.Call;
import com.taltador.android.qis.ui.HBCActivity;
import com.taltador.android.qis.ui.SignInActivity;
import com.taltador.android.qis.ui.UpgradeActivity;
import com.taltador.android.qis.utils.ProfileVersion;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The daily version check of every screen: forced and optional upgrades, the daily user reload
 * and the one-phone rule.
 */
public class VersionTest extends QisTest {

	/**
	 * Zeroing both saved times makes each test start as if neither the version check nor the user
	 * reload has run today; a time left by an earlier test could otherwise skip the check.
	 */
	@Before
	public void notCheckedToday() {
		ProfileVersion pv = ProfileVersion.getInstance(RuntimeEnvironment.getApplication());
		pv.setLatestUpdateTime(0);
		pv.setLatestUpdateUserTime(0);
		pv.save();
	}

	/** The version name of this build, which the backend compares with its lowest and latest. */
	static void appVersion(String name) {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric keeps a mutable PackageInfo for the app's own package, so changing
		// versionName here changes the version the app reads; it must happen before the screen is
		// launched.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = name;
	}

	/**
	 * Polls through waitFor until nextStarted returns an intent. The one-element array carries
	 * that intent out of the anonymous Callable, which cannot assign a local variable.
	 */
	static Intent waitStarted(final DesktopActivity home) {
		final Intent[] next = new Intent[1];
		waitFor("a screen started by home", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = nextStarted(home);
				return next[0] != null;
			}
		});
		return next[0];
	}

	@Test
	public void aVersionBelowTheLowestMustBeUpgraded() {
		// With no member signed in and version 0.0.9, the first screen home starts is expected to
		// be the upgrade screen.
		Members.signOut();
		appVersion("0.0.9");
		DesktopActivity home = launch(DesktopActivity.class, null);
		Intent next = waitStarted(home);
		assertEquals(UpgradeActivity.class.getName(), AccountTest.className(next));
		// Robolectric only records the started intent, so the upgrade screen is launched by hand
		// with that same intent.
		UpgradeActivity upgrade = launch(UpgradeActivity.class, next);
		assertEquals("A new version is available.", text(upgrade, R.id.tvUpgradeMsg));
		upgrade.findViewById(R.id.btnUpgrade).performClick();
		Intent store = nextStarted(upgrade);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://127.0.0.1:18089/qis/pages/upgrade", store.getDataString());
		// nothing is saved: the check runs again on the next screen
		assertEquals(0, ProfileVersion.getInstance(upgrade).getLatestUpdateTime());
	}

	@Test
	public void anOptionalUpgradeIsOfferedOnceADayThenTheUserIsReloaded() {
		Members.signUp();
		appVersion("0.5");
		final DesktopActivity home = launch(DesktopActivity.class, null);
		// The offer appears only after the check's reply arrives, so the test polls for a
		// SweetAlertDialog that is showing.
		waitFor("the upgrade offer", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof SweetAlertDialog && d.isShowing();
			}
		});
		SweetAlertDialog offer = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new version is available.", ((TextView) offer.findViewById(R.id.content_text)).getText().toString());
		assertTrue(ProfileVersion.getInstance(home).getLatestUpdateTime() > 0);

		// "Later": the daily user reload guides the new member to the birthday club
		offer.findViewById(R.id.confirm_button).performClick();
		assertFalse(offer.isShowing());
		IntentForResult hbc = AccountTest.waitStartedForResult(home);
		assertEquals(HBCActivity.class.getName(), AccountTest.className(hbc.intent));
		assertEquals(1, hbc.intent.getIntExtra("type", 0));
		assertTrue(ProfileVersion.getInstance(home).getLatestUpdateUserTime() > 0);

		// the next screen of the day asks nothing
		DesktopActivity again = launch(DesktopActivity.class, null);
		// Ten rounds of idling the main looper with 30 ms pauses give the second launch about 300
		// ms to show or start anything.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(30);
		}
		// Counts every SweetAlertDialog shown during the test, so exactly 1 means the second
		// launch offered nothing.
		int offers = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof SweetAlertDialog)
				offers++;
		assertEquals(1, offers);
		assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void theLatestVersionReloadsTheUserWhoWasSignedInOnAnotherPhone() {
		final String email = Members.signUp();
		appVersion("1.0");
		// the same member signs in on another phone
		UserVO other = UserVO.parse(AccountTest.reply(new Call() {
			// The password is sent Base64-encoded, and reply waits for the callback's result, so
			// the second sign-in has finished before home launches.
			public void run(AsyncCallback cb) {
				AccountTest.users().signIn(email, Base64.encodeBytes(Members.PASSWORD.getBytes()), "android", "", "", cb);
			}
		}));
		assertTrue(other.isSuccess());

		DesktopActivity home = launch(DesktopActivity.class, null);
		IntentForResult signIn = AccountTest.waitStartedForResult(home);
		assertEquals(SignInActivity.class.getName(), AccountTest.className(signIn.intent));
		assertEquals("Your account has been signed in on another phone. Please sign in again.", toast());
		assertFalse(AccountTest.session().isLogin());
		// the check found this the latest version: saved as done today, no upgrade offered
		assertTrue(ProfileVersion.getInstance(home).getLatestUpdateTime() > 0);
		// getLatestDialog may be null, and instanceof is false then as well, so this passes both
		// when no dialog is shown and when another kind is.
		assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
	}
}
