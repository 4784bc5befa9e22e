/*
 * Robolectric tests that walk the account flows screen by screen against the backend at
 * ServerConfig.CLIENT_DEFAULT_URL, checking both what the screens show and, through reload, what
 * the backend stored. The test launches each screen itself from the intent the previous one
 * started and feeds results back with receiveResult, so every hand-off is asserted on its own.
 * Helpers come in two layers: reply makes one UserService call through RESTfulClient and waits for
 * its callback, with reload and settledMember built on it, while openProfile, menuRow, titles and
 * pickDate drive the screens.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.ScheduleTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.me.ChangePasswordActivity;
import com.taltador.android.qis.me.EditProfileActivity;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.ui.AddFavoriteStoresActivity;
import com.taltador.android.qis.ui.ForgotPasswordActivity;
import com.taltador.android.qis.ui.HBCActivity;
import com.taltador.android.qis.ui.MyHBCActivity;
import com.taltador.android.qis.ui.ProvidePhoneActivity;
import com.taltador.android.qis.ui.SignInActivity;
import com.taltador.android.qis.ui.SignUpAnywhereActivity;
import com.taltador.android.qis.ui.SmsAuthActivity;
import com.taltador.android.qis.ui.SmsAuthStoresActivity;
import com.taltador.android.qis.ui.WebsiteActivity;
import com.taltador.android.qis.utils.HttpUrlSpan;
import com.taltador.android.qis.vo.HbcVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.stub.StubState;
import com.taltador.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account: sign in, sign up, phone, text alerts, forgotten password, birthday club, profile
 * and password change.
 */
public class AccountTest extends QisTest {

	/**
	 * Looked up afresh on each call, so assertions see sign-in state and user fields as they stand
	 * at that moment.
	 */
	static SessionManager session() {
		return SessionManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Waits for the toast with this text. */
	static void waitToast(final String text) {
		// The comparison is written text.equals(toast()), so a null toast simply keeps the wait
		// going.
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	/**
	 * Used after clicks whose effect arrives with a server reply; isFinishing turns true once the
	 * activity has called finish.
	 */
	static void waitFinish(final Activity a) {
		waitFor(a.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Waits until the activity starts another one for a result (plain starts are passed over). */
	static IntentForResult waitStartedForResult(final Activity a) {
		final IntentForResult[] next = new IntentForResult[1];
		waitFor("a screen started by " + a.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// startActivity records its intent with requestCode -1, so such entries are
				// drained and discarded until a start with a real code appears or none remain;
				// discarded starts are then gone for later checks too.
				do
					next[0] = shadowOf(a).getNextStartedActivityForResult();
				while (next[0] != null && next[0].requestCode < 0);
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * getComponent is null for an implicit intent, such as the location settings action, which is
	 * why that case compares getAction instead.
	 */
	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** A call through one of the app's services. */
	interface Call {
		/**
		 * Each implementation starts one UserService call and hands it the callback it is given,
		 * so reply can collect the outcome.
		 */
		void run(AsyncCallback callback);
	}

	/** Makes the call and waits for its reply. */
	static JSONObject reply(final Call call) {
		// Holds the result or the exception, whichever the callback delivers; the wait ends once
		// it is non-null, so a null success result would never end it.
		final Object[] out = new Object[1];
		call.run(new AsyncCallback() {
			public void success(Object result, Object id) {
				out[0] = result;
			}

			public void error(Exception e, Object id) {
				out[0] = e;
			}
		});
		waitFor("a reply", new Callable<Boolean>() {
			public Boolean call() {
				return out[0] != null;
			}
		});
		// An error reply fails the test with the exception attached; any result that is not a
		// JSONObject fails the cast instead.
		if (out[0] instanceof Exception)
			throw new AssertionError(out[0]);
		return (JSONObject) out[0];
	}

	static UserService users() {
		return RESTfulClient.getInstance().getClientProxy(UserService.class);
	}

	/** A GET of the backend's, made outside the app. */
	static String get(String path) {
		// Goes around the app's client and its URI hooks entirely; the \\A delimiter makes Scanner
		// return the whole body as one token. An IOException becomes an AssertionError so callers
		// need no throws clause.
		try {
			InputStream in = new URL(ServerConfig.CLIENT_DEFAULT_URL + path).openStream();
			try {
				return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The signed-in user as the backend has it now. */
	static UserVO reload() {
		// Fetches the user from the backend with an empty first argument and parses a fresh
		// UserVO, independent of what the session holds.
		return UserVO.parse(reply(new Call() {
			public void run(AsyncCallback cb) {
				users().loadUser("", cb);
			}
		}));
	}

	/**
	 * A new member, signed in, who has answered both guides: the birthday club (joined with one
	 * family member, or skipped) and the text alerts (declined).
	 */
	static String settledMember(boolean joinHbc) {
		// The guides are answered straight through UserService rather than through the screens, so
		// tests that need a settled member skip both flows.
		String email = Members.signUp();
		if (joinHbc) {
			// Two entries with different type values, the second with empty phone and zip;
			// myBirthdayClubShowsTheMemberAndFamily expects the first shown as the member and the
			// second as the only family entry.
			final String hbc = "[{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phone\":\"4155550123\",\"zipCode\":\"94105\","
					+ "\"birthday\":\"1985-03-07\",\"type\":\"1\"},{\"firstName\":\"Tom\",\"lastName\":\"Lee\",\"phone\":\"\","
					+ "\"zipCode\":\"\",\"birthday\":\"2010-11-02\",\"type\":\"2\"}]";
			assertTrue(Response.parse(reply(new Call() {
				public void run(AsyncCallback cb) {
					users().addHBC(hbc, cb);
				}
			})).isSuccess());
		} else {
			reply(new Call() {
				public void run(AsyncCallback cb) {
					users().skipHbc(cb);
				}
			});
		}
		reply(new Call() {
			public void run(AsyncCallback cb) {
				users().setAuth("0", "", "", "5", cb);
			}
		});
		// The session is then refreshed from the backend so it carries the guide answers before
		// any screen reads it.
		session().init(reload());
		return email;
	}

	/** The brand settings, as the splash loads them. */
	static void loadBrandSettings(final AppActivity a) {
		// The load is asynchronous; a non-empty ALLOW_FAMILY_MEMBER value is the signal used to
		// tell that the settings have arrived.
		a.loadBrandParam();
		waitFor("the brand settings", new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.getBrandsParamValue(a, "ALLOW_FAMILY_MEMBER").length() > 0;
			}
		});
	}

	/** The profile screen, opened by the home screen's profile tab. */
	static MyProfileActivity openProfile() {
		// Robolectric records the profile start without running it, so the test launches
		// MyProfileActivity itself from the recorded intent. The class check fails the test if the
		// tab started a guide instead, as it does for a member who has not answered them.
		final DesktopActivity home = launch(DesktopActivity.class, null);
		home.findViewById(R.id.rbTabMyProfile).performClick();
		final Intent[] next = new Intent[1];
		waitFor("the profile", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = nextStarted(home);
				return next[0] != null;
			}
		});
		assertEquals(MyProfileActivity.class.getName(), className(next[0]));
		return launch(MyProfileActivity.class, next[0]);
	}

	/** The row of a menu list with this title. */
	static View menuRow(Activity a, String title) {
		// Searches the order list first, then the other list, and returns the first row whose
		// title matches exactly; null when none does, so a caller's performClick would then throw
		// NullPointerException.
		for (int list : new int[] { R.id.lvMoreAboutOrder, R.id.lvMoreOther }) {
			ViewGroup rows = (ViewGroup) a.findViewById(list);
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				if (title.equals(((TextView) row.findViewById(R.id.tv_common_title)).getText().toString()))
					return row;
			}
		}
		return null;
	}

	/**
	 * Renders the titles as List.toString does, such as "[My Appts, My Deals]", so a whole menu
	 * and its order are checked in one assertion.
	 */
	static String titles(Activity a, int list) {
		List<String> titles = new java.util.ArrayList<String>();
		ViewGroup rows = (ViewGroup) a.findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++)
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_common_title)).getText().toString());
		return titles.toString();
	}

	/** Picks a date in the date dialog the view opens. */
	static void pickDate(View field, int year, int month, int day) {
		// Expects the click to open a DatePickerDialog at once as the latest dialog. Months are
		// zero-based as in Calendar, so month 2 is March. Idling the main looper lets the dialog's
		// date listener update the field before the caller reads it.
		field.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A wrong password leaves the screen open and nobody signed in; the right one finishes sign-in
	 * with RESULT_OK and the member's email in the session. Only when home receives that result
	 * does it open the loyalty screen the tile asked for.
	 */
	@Test
	public void signInFromAGatedTileResumesIt() {
		String email = Members.registered();
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "loyalty");
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(12005, started.requestCode);
		SignInActivity signIn = launch(SignInActivity.class, started.intent);

		type(signIn, R.id.etEmail, email);
		type(signIn, R.id.etPassword, "wrong-password");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitToast("Incorrect email or password.");
		assertFalse(signIn.isFinishing());
		assertFalse(session().isLogin());

		type(signIn, R.id.etPassword, Members.PASSWORD);
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitFinish(signIn);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals(email, session().getEmail());
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(qisLoyaltyAct.class.getName(), className(nextStarted(home)));
	}

	/**
	 * The simulated fix fills the zip code field; a confirmation that does not match is refused
	 * with a toast asserted right after the click, without any wait, and a matching one signs the
	 * member up and starts the HBC guide with type 2.
	 */
	@Test
	public void signUpTakesTheZipCodeFromTheLocationAndGuidesToTheBirthdayClub() {
		Members.signOut();
		SignInActivity signIn = launch(SignInActivity.class, null);
		signIn.findViewById(R.id.imgRight).performClick();
		IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
		assertEquals(SignUpAnywhereActivity.REQUEST_CODE_SIGN_UP, started.requestCode);
		final SignUpAnywhereActivity signUp = launch(SignUpAnywhereActivity.class, started.intent);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.7930);
		fix.setLongitude(-122.3960);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor("the zip code", new Callable<Boolean>() {
			public Boolean call() {
				return text(signUp, R.id.etZipcode).length() > 0;
			}
		});
		assertEquals("94105", text(signUp, R.id.etZipcode));

		String email = Members.newEmail();
		type(signUp, R.id.etEmail, email);
		type(signUp, R.id.etPassword, "secret9");
		type(signUp, R.id.etConfirmPassword, "secret8");
		signUp.findViewById(R.id.cbPrivacyPolicy).performClick();
		signUp.findViewById(R.id.btnDone).performClick();
		assertEquals(signUp.getString(R.string.alertPasswordMatch), toast());

		type(signUp, R.id.etConfirmPassword, "secret9");
		signUp.findViewById(R.id.btnDone).performClick();
		IntentForResult hbc = waitStartedForResult(signUp);
		assertEquals(HBCActivity.class.getName(), className(hbc.intent));
		assertEquals(2, hbc.intent.getIntExtra("type", 0));
		assertEquals(email, session().getEmail());

		// the guide's steps answer 519 once done: sign-up and sign-in close signed in
		shadowOf(signUp).receiveResult(hbc.intent, 519, new Intent());
		// Feeding the guide's result back makes sign-up finish with RESULT_OK, and passing that on
		// makes sign-in finish with RESULT_OK, so the chain unwinds to whoever opened sign-in.
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertTrue(signUp.isFinishing());
		shadowOf(signIn).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertTrue(signIn.isFinishing());
	}

	/**
	 * With every location provider off, sign-up asks for a location source and its confirm button
	 * opens the system settings. A three-digit zip is refused locally; with five digits the
	 * request goes out and the backend refuses an email already registered, leaving nobody signed
	 * in.
	 */
	@Test
	public void withoutALocationSourceTheZipCodeIsTypedAndAnEmailIsUsedOnce() {
		String taken = Members.registered();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		launch(SignInActivity.class, null);
		SignUpAnywhereActivity signUp = launch(SignUpAnywhereActivity.class, SignUpAnywhereActivity.createIntent());
		SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("My Location Source", ((TextView) ask.findViewById(R.id.title_text)).getText().toString());
		ask.findViewById(R.id.confirm_button).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(signUp).getAction());

		type(signUp, R.id.etEmail, taken);
		type(signUp, R.id.etPassword, "secret9");
		type(signUp, R.id.etConfirmPassword, "secret9");
		type(signUp, R.id.etZipcode, "941");
		signUp.findViewById(R.id.cbPrivacyPolicy).performClick();
		signUp.findViewById(R.id.btnDone).performClick();
		assertEquals(signUp.getString(R.string.alertZipcodePattern), toast());

		type(signUp, R.id.etZipcode, "94110");
		signUp.findViewById(R.id.btnDone).performClick();
		waitToast("An account with this email already exists.");
		assertFalse(signUp.isFinishing());
		assertFalse(session().isLogin());
	}

	@Test
	public void aNewMemberGivesAPhoneThenChoosesStores() {
		// a brand without the birthday club and text alerts asks a new member for a phone
		StubState.setBrandPrograms(false);
		// The finally turns the programs back on even when an assertion fails, so later tests see
		// the usual brand.
		try {
			Members.signOut();
			SignUpAnywhereActivity signUp = launch(SignUpAnywhereActivity.class, SignUpAnywhereActivity.createIntent());
			type(signUp, R.id.etEmail, Members.newEmail());
			type(signUp, R.id.etPassword, "secret9");
			type(signUp, R.id.etConfirmPassword, "secret9");
			type(signUp, R.id.etZipcode, "94110");
			signUp.findViewById(R.id.cbPrivacyPolicy).performClick();
			signUp.findViewById(R.id.btnDone).performClick();
			IntentForResult asked = waitStartedForResult(signUp);
			assertEquals(ProvidePhoneActivity.class.getName(), className(asked.intent));
			assertEquals(1009, asked.requestCode);
			ProvidePhoneActivity phone = launch(ProvidePhoneActivity.class, asked.intent);
			type(phone, R.id.etPhone, "41555501");
			phone.findViewById(R.id.btnDone).performClick();
			assertEquals(phone.getString(R.string.alertPhoneNumber10), toast());

			// The field groups the ten digits as 3-3-4 with dashes while typing, yet reload shows
			// the backend storing them bare, along with the zip typed at sign-up.
			type(phone, R.id.etPhone, "4155550123");
			assertEquals("415-555-0123", text(phone, R.id.etPhone));
			phone.findViewById(R.id.btnDone).performClick();
			IntentForResult stores = waitStartedForResult(phone);
			assertEquals(AddFavoriteStoresActivity.class.getName(), className(stores.intent));
			assertEquals(2, stores.intent.getIntExtra(AddFavoriteStoresActivity.EXTRA_COME_FROM, 0));
			UserVO user = reload();
			assertEquals("4155550123", user.getPhone());
			assertEquals("94110", user.getZipCode());
			assertTrue(session().isLogin());
		} finally {
			StubState.setBrandPrograms(true);
		}
	}

	@Test
	public void leavingThePhoneStepAbandonsTheSignUpOnce() {
		Members.signUp();
		ActivityController<ProvidePhoneActivity> c = Robolectric.buildActivity(ProvidePhoneActivity.class,
				ProvidePhoneActivity.createIntent(session().getUser())).setup();
		// a rotation rebuilds the screen without leaving it
		c.recreate();
		assertTrue(session().isLogin());
		// Leaving for good ends the session and starts sign-up again; the null check after it
		// proves the restart happens only once.
		c.pause().stop().destroy();
		assertFalse(session().isLogin());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(SignUpAnywhereActivity.class.getName(), className(app.getNextStartedActivity()));
		assertNull(app.getNextStartedActivity());
	}

	/**
	 * From the profile the alert screen comes prefilled with the session's email and without a
	 * skip button. A six-digit phone is refused and the backend still reports alerts declined; a
	 * valid number approves them, stores the phone and moves on to choosing alert stores.
	 */
	@Test
	public void textAlertsFromTheProfileAcceptedWithAPhone() {
		settledMember(false);
		MyProfileActivity profile = openProfile();
		menuRow(profile, "SMS Authorization").performClick();
		IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(321, started.requestCode);
		SmsAuthActivity sms = launch(SmsAuthActivity.class, started.intent);
		assertEquals(session().getEmail(), text(sms, R.id.etEmail));
		assertEquals(View.GONE, sms.findViewById(R.id.btnSkip).getVisibility());

		// the policy's links open the brand's pages in the app
		TextView policy = (TextView) sms.findViewById(R.id.tvSmsAuthPolicy);
		// The policy text carries two HttpUrlSpans; the first opens WebsiteActivity on a page
		// whose url includes the session token.
		HttpUrlSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.getText().length(), HttpUrlSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(policy);
		Intent page = nextStarted(sms);
		assertEquals(WebsiteActivity.class.getName(), className(page));
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(ServerConfig.CLIENT_DEFAULT_URL + "/brands/terms_of_use?token="));

		type(sms, R.id.etPhone, "415555");
		sms.findViewById(R.id.btnDone).performClick();
		assertEquals(sms.getString(R.string.alertPhoneNumber), toast());
		assertEquals("declined", reload().getAuthorityStatus());

		type(sms, R.id.etPhone, "4155550188");
		sms.findViewById(R.id.btnDone).performClick();
		IntentForResult stores = waitStartedForResult(sms);
		assertEquals(SmsAuthStoresActivity.class.getName(), className(stores.intent));
		UserVO user = reload();
		assertEquals("approved", user.getAuthorityStatus());
		assertEquals("4155550188", user.getPhone());

		// the stores chosen to send alerts come back checked, and can all be unchecked again
		SmsAuthStoresActivity alerts = launch(SmsAuthStoresActivity.class, stores.intent);
		CouponTest.phoneAt(37.7749, -122.4194);
		waitRows(alerts, R.id.lvStores, 3);
		assertEquals(3, rows(alerts, R.id.lvStores));
		// Checking the first store and saving, then reopening, shows the choice was stored;
		// unchecking it again and saving still succeeds with the saved toast, so an empty choice
		// is accepted.
		row(alerts, R.id.lvStores, 0).performClick();
		alerts.findViewById(R.id.btnAddFavDone).performClick();
		waitFinish(alerts);
		SmsAuthStoresActivity again = launch(SmsAuthStoresActivity.class, stores.intent);
		waitRows(again, R.id.lvStores, 3);
		assertEquals(3, rows(again, R.id.lvStores));
		assertTrue(((CheckBox) row(again, R.id.lvStores, 0).findViewById(R.id.chbAddFav)).isChecked());
		row(again, R.id.lvStores, 0).performClick();
		again.findViewById(R.id.btnAddFavDone).performClick();
		waitFinish(again);
		assertEquals("Your text alert stores were saved.", toast());
		// Once stores are done, the alert screen itself finishes with 519, the same code the
		// guides answer with.
		shadowOf(sms).receiveResult(stores.intent, Activity.RESULT_OK, null);
		assertEquals(519, shadowOf(sms).getResultCode());
	}

	/**
	 * An empty field is refused locally with the generic empty alert; an unknown address gets the
	 * backend's message and keeps the screen open; a registered one finishes it with a toast
	 * naming the address.
	 */
	@Test
	public void forgotPasswordSendsInstructionsToAKnownAddress() {
		String email = Members.registered();
		SignInActivity signIn = launch(SignInActivity.class, null);
		signIn.findViewById(R.id.tvForgotPassword).performClick();
		Intent intent = nextStarted(signIn);
		ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, intent);
		forgot.findViewById(R.id.btnDone).performClick();
		assertEquals(forgot.getString(R.string.alertEmpty, "Email"), toast());

		String unknown = Members.newEmail();
		type(forgot, R.id.etEmail, unknown);
		forgot.findViewById(R.id.btnDone).performClick();
		waitToast("No account uses " + unknown + ".");
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.etEmail, email);
		forgot.findViewById(R.id.btnDone).performClick();
		waitFinish(forgot);
		assertEquals("We sent password reset instructions to " + email + ".", toast());
	}

	/**
	 * With brand settings loaded, the profile tab sends a new member to the HBC screen with type 1
	 * and three family rows. A family row with a first name but no last name is refused as #1;
	 * once complete, the screen moves on to text alerts, the backend records joinHbcStatus 1, and
	 * the list keeps the member before the family member.
	 */
	@Test
	public void theDailyUserReloadGuidesANewMemberIntoTheBirthdayClubWithFamily() {
		Members.signUp();
		DesktopActivity home = launch(DesktopActivity.class, null);
		loadBrandSettings(home);
		home.findViewById(R.id.rbTabMyProfile).performClick();
		IntentForResult started = waitStartedForResult(home);
		assertEquals(HBCActivity.class.getName(), className(started.intent));
		assertEquals(1, started.intent.getIntExtra("type", 0));

		HBCActivity hbc = launch(HBCActivity.class, started.intent);
		ViewGroup family = (ViewGroup) hbc.findViewById(R.id.linEditFamilyMemberBirthDate);
		assertEquals(3, family.getChildCount());
		type(hbc, R.id.etFirstName, "Bob");
		type(hbc, R.id.etLastName, "Lee");
		type(hbc, R.id.etPhone, "4155550177");
		type(hbc, R.id.etZipCode, "94110");
		pickDate(hbc.findViewById(R.id.tvYourBirthDate), 1985, 2, 7);
		assertEquals("Mar 7, 1985", text(hbc, R.id.tvYourBirthDate));
		View first = family.getChildAt(0);
		((EditText) first.findViewById(R.id.etFamilyFirstName)).setText("Kim");
		hbc.findViewById(R.id.btnDone).performClick();
		assertEquals(hbc.getString(R.string.alertFamilyLastName, "#1"), toast());

		((EditText) first.findViewById(R.id.etFamilyLastName)).setText("Lee");
		pickDate(first.findViewById(R.id.tvFamilyBirthDate), 2012, 0, 20);
		hbc.findViewById(R.id.btnDone).performClick();
		IntentForResult sms = waitStartedForResult(hbc);
		assertEquals(SmsAuthActivity.class.getName(), className(sms.intent));
		assertEquals(1, sms.intent.getIntExtra("type", 0));
		assertEquals(1, reload().getJoinHbcStatus());
		List<HbcVO> members = HbcVO.parseList(Response.parse(reply(new Call() {
			public void run(AsyncCallback cb) {
				users().getHbcList(cb);
			}
		})).getResultBody());
		assertEquals(2, members.size());
		assertEquals("03/07/1985", members.get(0).getDisplayBirthdate());
		assertEquals("Kim", members.get(1).getFirstName());
		assertEquals("01/20/2012", members.get(1).getDisplayBirthdate());

		// the text-alert step's answer closes the birthday club too
		shadowOf(hbc).receiveResult(sms.intent, 711, new Intent());
		// The code from the alert step is passed through unchanged as the HBC screen's own result.
		assertEquals(711, shadowOf(hbc).getResultCode());
		assertTrue(hbc.isFinishing());
	}

	/**
	 * Skipping the HBC guide leaves isGuidingHbc at 1 and joinHbcStatus at 0 on the backend. The
	 * alert screen reached this way shows skip, unlike from the profile, and skipping leads to
	 * favorite stores with auth type 2 and alerts declined.
	 */
	@Test
	public void aNewMemberSkipsBothGuidesAndIsOfferedStores() {
		Members.signUp();
		DesktopActivity home = launch(DesktopActivity.class, null);
		home.findViewById(R.id.rbTabMyProfile).performClick();
		IntentForResult started = waitStartedForResult(home);
		HBCActivity hbc = launch(HBCActivity.class, started.intent);
		hbc.findViewById(R.id.btnSkip).performClick();
		IntentForResult sms = waitStartedForResult(hbc);
		assertEquals(SmsAuthActivity.class.getName(), className(sms.intent));
		UserVO user = reload();
		assertEquals(1, user.getIsGuidingHbc());
		assertEquals(0, user.getJoinHbcStatus());

		SmsAuthActivity auth = launch(SmsAuthActivity.class, sms.intent);
		assertEquals(View.VISIBLE, auth.findViewById(R.id.btnSkip).getVisibility());
		auth.findViewById(R.id.btnSkip).performClick();
		IntentForResult stores = waitStartedForResult(auth);
		assertEquals(AddFavoriteStoresActivity.class.getName(), className(stores.intent));
		assertEquals(2, stores.intent.getIntExtra(AddFavoriteStoresActivity.EXTRA_FAV_AUTH_TYPE, 0));
		assertEquals("declined", reload().getAuthorityStatus());
	}

	/**
	 * Opened directly with type 3 for a member already signed up. Tomorrow comes from the current
	 * clock, and Calendar.MONTH is already zero-based as updateDate expects; the date is refused
	 * with a toast and the field stays empty.
	 */
	@Test
	public void aBirthDateInTheFutureIsRefused() {
		Members.signUp();
		HBCActivity hbc = launch(HBCActivity.class, HBCActivity.createIntent(session().getUser(), 3));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(hbc.findViewById(R.id.tvYourBirthDate), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		assertEquals(hbc.getString(R.string.alertDateAfterNow), toast());
		assertEquals("", text(hbc, R.id.tvYourBirthDate));
	}

	/**
	 * Relies on the two entries settledMember(true) stored: the first fills the member's fields,
	 * the phone shown with dashes and the birth date as MM/dd/yyyy, and the second is the only
	 * family row, with its heading visible.
	 */
	@Test
	public void myBirthdayClubShowsTheMemberAndFamily() {
		settledMember(true);
		MyProfileActivity profile = openProfile();
		menuRow(profile, "My HBC").performClick();
		Intent intent = nextStarted(profile);
		assertEquals(MyHBCActivity.class.getName(), className(intent));
		final MyHBCActivity mine = launch(MyHBCActivity.class, intent);
		// The screen fills from a server reply after launch, so the name is polled before the
		// other fields are read.
		waitFor("the members", new Callable<Boolean>() {
			public Boolean call() {
				return text(mine, R.id.tvName).equals("Ann Lee");
			}
		});
		assertEquals("415-555-0123", text(mine, R.id.tvMobilePhone));
		assertEquals("94105", text(mine, R.id.tvZipCode));
		assertEquals("03/07/1985", text(mine, R.id.tvYourBirthDate));
		ViewGroup family = (ViewGroup) mine.findViewById(R.id.linFamilyMember);
		assertEquals(1, family.getChildCount());
		assertEquals("Tom Lee", ((TextView) family.getChildAt(0).findViewById(R.id.tvFamilyName)).getText().toString());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.tvFamilyMembers).getVisibility());
	}

	/**
	 * Covers the profile header and both menus, the HBC row opening the join screen for a member
	 * who skipped the club, an edit that reloads the user into the open screen, the session and a
	 * new profile, and a sign-out that ends the token on the backend.
	 */
	@Test
	public void profileEditsReloadTheUserAndSignOutEndsTheSession() {
		String email = settledMember(false);
		MyProfileActivity profile = openProfile();
		assertEquals(email, text(profile, R.id.tvEmail));
		assertEquals(session().getNickname(), text(profile, R.id.tvName));
		assertEquals("[My Appts, My Deals]", titles(profile, R.id.lvMoreAboutOrder));
		assertEquals("[My Favorite Store, SMS Authorization, My HBC, My Coupons, My Loyalty, My Rewards, Change Home Store, Change Password]",
				titles(profile, R.id.lvMoreOther));
		// a member who skipped the club can still join from here
		menuRow(profile, "My HBC").performClick();
		IntentForResult join = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(HBCActivity.class.getName(), className(join.intent));
		assertEquals(322, join.requestCode);

		profile.findViewById(R.id.btnEditProfile).performClick();
		IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(96, edit.requestCode);
		EditProfileActivity editor = launch(EditProfileActivity.class, edit.intent);
		type(editor, R.id.etFirstName, "Zoe");
		type(editor, R.id.etLastName, "Park");
		type(editor, R.id.etZipcode, "94607");
		editor.findViewById(R.id.btnDone).performClick();
		waitFinish(editor);
		// The editor's own result code is forwarded, so the profile reacts exactly as it would to
		// the real result.
		shadowOf(profile).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
		waitFor("the reloaded user", textIs(profile, R.id.tvName, "Zoe Park"));
		assertEquals("Zoe", session().getFirstName());
		assertEquals("Zoe Park", text(launch(MyProfileActivity.class, null), R.id.tvName));

		// Read before sign-out so the old token can be tried against the backend afterwards.
		final String token = session().getToken();
		profile.findViewById(R.id.btnProfileSignOut).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		waitFor("the sign-out", new Callable<Boolean>() {
			public Boolean call() {
				return !session().isLogin();
			}
		});
		assertTrue(profile.isFinishing());
		assertEquals(DesktopActivity.class.getName(), className(nextStarted(profile)));
		// the backend no longer knows the token
		assertFalse(token.isEmpty());
		// Asked through get, outside the app's client, with the old token in the query string.
		assertEquals("Please sign in first.", Response.parse(JSONValue.parse(get("/users/load?token=" + token))).getRespDesc());
	}

	/**
	 * Mismatched new passwords are caught locally before any request, a wrong current password is
	 * refused by the backend, and after a successful change a direct sign-in with the new password
	 * succeeds.
	 */
	@Test
	public void changePasswordChecksTheCurrentOne() {
		final String email = settledMember(false);
		MyProfileActivity profile = openProfile();
		menuRow(profile, "Change Password").performClick();
		Intent intent = nextStarted(profile);
		ChangePasswordActivity change = launch(ChangePasswordActivity.class, intent);
		type(change, R.id.etOldPassword, "not-it");
		type(change, R.id.etNewPassword, "better1");
		type(change, R.id.etConfirmPassword, "better2");
		change.findViewById(R.id.btnDone).performClick();
		assertEquals(change.getString(R.string.alertPasswordMatch), toast());

		type(change, R.id.etConfirmPassword, "better1");
		change.findViewById(R.id.btnDone).performClick();
		waitToast("Your current password is not correct.");
		assertFalse(change.isFinishing());

		type(change, R.id.etOldPassword, Members.PASSWORD);
		change.findViewById(R.id.btnDone).performClick();
		waitFinish(change);
		assertEquals("Your password was changed.", toast());
		assertTrue(UserVO.parse(reply(new Call() {
			public void run(AsyncCallback cb) {
				users().signIn(email, Base64.encodeBytes("better1".getBytes()), "android", "", "", cb);
			}
		})).isSuccess());
	}
}
