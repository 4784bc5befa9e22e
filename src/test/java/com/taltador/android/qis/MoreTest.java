/*
 * Checks the More menu and the screens it leads to: the legal web pages, social links, About,
 * feedback and the survey. The helpers read menu rows as child views by their title text, open
 * More from the home tile, and fetch a page over HTTP so a test can check what the stub serves at
 * the URL a screen was given. Gated rows follow the same order each time: the tap starts sign-in
 * for a result, the test signs a member up, then hands RESULT_OK back so the screen moves on.
 * Backend effects such as sent feedback or survey answers are read back from StubState.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.webkit.WebView;

import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.ui.WebsiteActivity;
import com.taltador.stub.StubState;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends QisTest {

	/** The titles of a menu list's rows. */
	static String titles(ViewGroup menu) {
		// Titles are joined with ", " in child order, for example "About, Terms of Use". A menu
		// with no rows gives the empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menu.getChildCount(); i++)
			sb.append(i > 0 ? ", " : "").append(((TextView) menu.getChildAt(i).findViewById(R.id.tv_common_title)).getText());
		return sb.toString();
	}

	static void tapRow(ViewGroup menu, String title) {
		// Rows are matched on their exact title text, and only the first match is clicked.
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.tv_common_title)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		// Reaching this point means no row had that title, so the caller's tap could not happen.
		throw new AssertionError("no row " + title);
	}

	static qisMoreAct openMore() {
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "more");
		Intent intent = nextStarted(home);
		// More is launched only after home is seen starting it from the tile.
		assertEquals(qisMoreAct.class.getName(), intent.getComponent().getClassName());
		return launch(qisMoreAct.class, intent);
	}

	static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes the whole body a single token. An empty body makes next()
			// throw NoSuchElementException, and the finally closes the stream either way.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/** The More menu: its rows, the legal pages in the web screen, a gated row, a plain row. */
	@Test
	public void moreMenuOpensItsScreensAndPages() throws Exception {
		// Signed out, so the legal URLs end with an empty token and the Rewards row meets the
		// sign-in gate.
		Members.signOut();
		qisMoreAct more = openMore();
		ViewGroup dynamic = (ViewGroup) more.findViewById(R.id.lvDynamic);
		ViewGroup fixed = (ViewGroup) more.findViewById(R.id.lvStatic);
		// Module rows sit in lvDynamic and the fixed pages in lvStatic; the order within each list
		// is part of the check.
		assertEquals("Coupon, News, Deals, Loyalty, Rewards, Store Locator, Survey, Social Network, Game", titles(dynamic));
		assertEquals("About, Terms of Use, Privacy Policy, Rate This App, App Feedback", titles(fixed));

		tapRow(fixed, "Terms of Use");
		Intent page = nextStarted(more);
		assertEquals(WebsiteActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("Terms of Use", page.getStringExtra(BaseNavigator.EXTRA_TITLE));
		String url = page.getStringExtra(BaseNavigator.EXTRA_URL);
		// Nobody is signed in, so the token parameter is empty.
		assertEquals(ServerConfig.CLIENT_DEFAULT_URL + "/brands/terms_of_use?token=", url);
		WebsiteActivity web = launch(WebsiteActivity.class, page);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(get(url).contains("<h1>Terms of Use</h1>"));
		tapRow(fixed, "Privacy Policy");
		assertTrue(get(nextStarted(more).getStringExtra(BaseNavigator.EXTRA_URL)).contains("<h1>Privacy Policy</h1>"));

		tapRow(dynamic, "News");
		assertEquals(qisNewsAct.class.getName(), nextStarted(more).getComponent().getClassName());

		tapRow(dynamic, "Rewards");
		ShadowActivity.IntentForResult gate = shadowOf(more).getNextStartedActivityForResult();
		assertEquals(12015, gate.requestCode);
		// The member is signed in before the result is handed back, so More finds a session when
		// it goes on to start Rewards.
		Members.signUp();
		shadowOf(more).receiveResult(gate.intent, Activity.RESULT_OK, null);
		assertEquals(qisRewardsAct.class.getName(), nextStarted(more).getComponent().getClassName());
		// Now that a member is signed in, Loyalty opens at once with no gate.
		tapRow(dynamic, "Loyalty");
		assertEquals(qisLoyaltyAct.class.getName(), nextStarted(more).getComponent().getClassName());

		tapRow(fixed, "Rate This App");
		Intent market = nextStarted(more);
		// Rate This App wraps a market: intent for this package in a chooser, so the actual target
		// is the intent held in EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, market.getAction());
		assertEquals("market://details?id=" + more.getPackageName(),
				((Intent) market.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
	}

	/** Social network links: a row per network, a tap opens its page in the web screen. */
	@Test
	public void socialLinksOpenInTheWebScreen() {
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "socialnetwork");
		final qisSocialNetworkAct social = launch(qisSocialNetworkAct.class, nextStarted(home));
		final ListView lv = (ListView) social.findViewById(R.id.lvSocialNetwork);
		// The links come from the backend, so the list is checked only once both rows are in.
		waitFor("links", new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 2;
			}
		});
		// Row 1 is Twitter; the test clicks the row view that the adapter builds fresh.
		View twitter = lv.getAdapter().getView(1, null, lv);
		assertEquals("Twitter", ((TextView) twitter.findViewById(R.id.tvName)).getText().toString());
		twitter.performClick();
		Intent page = nextStarted(social);
		assertEquals(WebsiteActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("Twitter", page.getStringExtra(BaseNavigator.EXTRA_TITLE));
		assertTrue(page.getStringExtra(BaseNavigator.EXTRA_URL).endsWith("/qis/pages/twitter"));
	}

	/** About: the brand's text and contacts; the phone asks, then dials; the address opens a map. */
	@Test
	public void aboutShowsContactsAndOpensDialerAndMap() {
		Members.signOut();
		qisMoreAct more = openMore();
		tapRow((ViewGroup) more.findViewById(R.id.lvStatic), "About");
		final qisAboutAct about = launch(qisAboutAct.class, nextStarted(more));
		// The description fills in only after the brand's data loads, so a non-empty text marks
		// the end of the load.
		waitFor("about", new Callable<Boolean>() {
			public Boolean call() {
				return text(about, R.id.tvDescription).length() > 0;
			}
		});
		assertEquals("Demo Salon has cut hair in the Bay Area since 1998.", text(about, R.id.tvDescription));
		assertEquals("hello@example.com", text(about, R.id.tvContactEmail));
		assertEquals(View.VISIBLE, about.findViewById(R.id.tvContactWebsite).getVisibility());

		about.findViewById(R.id.tvContactPhone).performClick();
		// The phone tap shows a dialog first; RewardsTest.confirm is called before the dial intent
		// is looked for.
		RewardsTest.confirm();
		Intent dial = nextStarted(about);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:415-555-0100", dial.getDataString());

		about.findViewById(R.id.tvContactAddress).performClick();
		// The address opens through a chooser, and the geo intent inside it carries the address as
		// its query.
		Intent map = (Intent) nextStarted(about).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("geo:0,0?q=100 Market St, San Francisco, CA 94105()", map.getDataString());
	}

	/** Feedback, behind sign-in from the More menu: empty text is refused, sent text is kept. */
	@Test
	public void feedbackIsSentAfterSignIn() {
		Members.signOut();
		qisMoreAct more = openMore();
		tapRow((ViewGroup) more.findViewById(R.id.lvStatic), "App Feedback");
		ShadowActivity.IntentForResult gate = shadowOf(more).getNextStartedActivityForResult();
		// Feedback is gated by sign-in under its own request code.
		assertEquals(12004, gate.requestCode);
		String email = Members.signUp();
		shadowOf(more).receiveResult(gate.intent, Activity.RESULT_OK, null);
		final qisFeedbackAct feedback = launch(qisFeedbackAct.class, nextStarted(more));

		feedback.findViewById(R.id.btnDone).performClick();
		// Empty text is refused on the spot: a toast appears, the screen stays open and the
		// backend holds no feedback.
		assertEquals("Please write your feedback first.", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertNull(StubState.lastFeedback(email));

		((EditText) feedback.findViewById(R.id.etFeedback)).setText("More evening hours, please.");
		feedback.findViewById(R.id.btnDone).performClick();
		RewardsTest.waitForToast("Thank you for your feedback!");
		assertTrue(feedback.isFinishing());
		assertEquals("More evening hours, please.", StubState.lastFeedback(email));
	}

	static View surveyRow(GridView grid, int i) {
		return grid.getAdapter().getView(i, null, grid);
	}

	/** The survey: gender, age, store and every choice are checked; the answers earn points. */
	@Test
	public void surveyChecksItsAnswersAndEarnsPoints() {
		// A fresh member starts with 50 points, so the 20 the survey pays brings the total to 70.
		String email = Members.signUp();
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "survey");
		final qisSurveyAct survey = launch(qisSurveyAct.class, nextStarted(home));
		final GridView grid = (GridView) survey.findViewById(R.id.lvQuestions);
		waitFor("questions", new Callable<Boolean>() {
			public Boolean call() {
				// Five rows once loaded: rows 1 to 3 hold the questions and row 4 the Done button,
				// which is how the taps below use them.
				return grid.getAdapter().getCount() == 5;
			}
		});
		View q1 = surveyRow(grid, 1);
		assertEquals("1. How did you hear about us?", ((TextView) q1.findViewById(R.id.tvSurveyTitle)).getText().toString());
		assertEquals("Online", ((RadioButton) q1.findViewById(R.id.btnA2)).getText().toString());

		// Done checks gender first, then the store once the age is picked, so each refusal below
		// names the next field still missing.
		surveyRow(grid, 4).findViewById(R.id.btnDone).performClick();
		assertEquals("Please choose your gender.", ShadowToast.getTextOfLatestToast());
		((RadioButton) survey.findViewById(R.id.rgGenderFemale)).performClick();

		survey.findViewById(R.id.btnAge).performClick();
		AlertDialog ages = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, ages.getListView().getAdapter().getCount());
		// Item 1 of the four ages shows "18 - 34" and is sent as ageRange "2".
		shadowOf(ages).clickOnItem(1);
		assertEquals("18 - 34", ((TextView) survey.findViewById(R.id.btnAge)).getText().toString());

		surveyRow(grid, 4).findViewById(R.id.btnDone).performClick();
		assertEquals("Please choose a store.", ShadowToast.getTextOfLatestToast());
		survey.findViewById(R.id.btnChosseStore).performClick();
		// The store is picked on a separate screen started for a result, with the type extra set
		// to survey.
		ShadowActivity.IntentForResult pick = shadowOf(survey).getNextStartedActivityForResult();
		assertEquals(ParticipatingStoresCouponActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("survey", pick.intent.getStringExtra(ParticipatingStoresCouponActivity.EXTRA_TYPE));
		final ParticipatingStoresCouponActivity stores = launch(ParticipatingStoresCouponActivity.class, pick.intent);
		final ListView sl = list(stores, R.id.lvStores);
		waitFor("stores", new Callable<Boolean>() {
			public Boolean call() {
				return rows(sl) > 1;
			}
		});
		row(sl, 0).performClick();
		// The picked store comes back as the stores screen's own result intent, which the test
		// hands to the survey itself.
		shadowOf(survey).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(stores).getResultIntent());
		String storeName = text(survey, R.id.btnChosseStore);
		assertTrue(storeName.startsWith("Demo Salon"));

		// Question 2 is still unanswered, so this send fails with a toast and the backend stores
		// nothing.
		surveyRow(grid, 1).findViewById(R.id.btnA2).performClick();
		((EditText) surveyRow(grid, 3).findViewById(R.id.tvSurveyWrite)).setText("Longer hours");
		surveyRow(grid, 4).findViewById(R.id.btnDone).performClick();
		assertEquals("The survey could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(StubState.survey(email));

		surveyRow(grid, 2).findViewById(R.id.btnA1).performClick();
		assertTrue(((RadioButton) surveyRow(grid, 2).findViewById(R.id.btnA1)).isChecked());
		surveyRow(grid, 4).findViewById(R.id.btnDone).performClick();
		RewardsTest.waitForToast("Thanks! You earned 20 points.");
		assertTrue(survey.isFinishing());
		assertEquals(70, SessionManager.getInstance(survey).getPoints());
		JSONObject sent = (JSONObject) JSONValue.parse(StubState.survey(email));
		assertEquals("female", sent.get("gender"));
		assertEquals("2", sent.get("ageRange"));
		// Answers are keyed q1 to q3: a choice is sent as its button's number (btnA2 gives "2",
		// btnA1 gives "1"), and the written answer as its text.
		assertEquals("{\"q1\":\"2\",\"q2\":\"1\",\"q3\":\"Longer hours\"}", ((JSONObject) sent.get("answers")).toJSONString());

		// a second time the backend declines and the screen closes
		final qisSurveyAct again = launch(qisSurveyAct.class, nextStarted(home));
		// This member's answers are already on the backend, so the second run is turned away and
		// the screen closes.
		RewardsTest.waitForToast("You have already taken the survey. Thank you!");
		assertTrue(again.isFinishing());
	}
}
