/*
 * Runs the rewards screens against the in-process backend: the catalogue and its filter panel, the
 * reward store picker, reward detail and exchange, game coins to points, and the reward history.
 * Each test signs a member up or out through Members, seeds the backend through StubState,
 * launches screens with the QisTest helpers, and polls the main looper until replies arrive. A
 * screen started for a result is launched with the intent the parent recorded. Its result is then
 * handed back with receiveResult, with the parent paused and resumed around it where its resume
 * matters.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.ui.qisDeliveryAddressAct;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.AdapterRadioGroup;
import com.taltador.stub.StubState;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RewardsTest extends QisTest {

	/** The reward names shown, two to a row. */
	static String rewardNames(ListView list) {
		// Each row holds two reward cells; a cell that isn't VISIBLE is left out, so the names
		// cover only cells a user sees.
		StringBuilder sb = new StringBuilder();
		// rows excludes header and footer views and row offsets by the header count, so i walks
		// data entries only.
		for (int i = 0; i < rows(list); i++) {
			View r = row(list, i);
			for (int id : new int[] { R.id.rewardItem1, R.id.rewardItem2 }) {
				View item = r.findViewById(id);
				if (item.getVisibility() == View.VISIBLE)
					sb.append(sb.length() > 0 ? ", " : "").append(((TextView) item.findViewById(R.id.tvProductName)).getText());
			}
		}
		return sb.toString();
	}

	static void waitForToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so a toast shown earlier with the same text
				// already satisfies the wait.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Confirms the dialog that is showing. */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing, so confirming after it closed fails here
		// instead of clicking a dismissed view.
		assertTrue(d.isShowing());
		d.findViewById(R.id.confirm_button).performClick();
	}

	static qisRewardsAct openCatalogue() {
		// Going through the home tile means the catalogue is launched with the intent the app
		// itself built, after checking that it names the catalogue screen.
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "rewards");
		Intent intent = nextStarted(home);
		assertEquals(qisRewardsAct.class.getName(), intent.getComponent().getClassName());
		return launch(qisRewardsAct.class, intent);
	}

	/** Catalogue with point ranges, and the store picker of the coupon type. */
	@Test
	public void catalogueFiltersByRangeTypeAndStore() {
		Members.signUp();
		// Built through a controller, not launch, so the test can pause and resume this screen
		// around the store picker.
		ActivityController<qisRewardsAct> c = Robolectric.buildActivity(qisRewardsAct.class,
				new Intent(RuntimeEnvironment.getApplication(), qisRewardsAct.class)).setup();
		final qisRewardsAct rewards = c.get();
		final ListView lv = list(rewards, R.id.lvRewards);
		waitFor("rewards", new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) > 0;
			}
		});
		assertEquals("$10 Off Coupon, Salon Comb, Travel Kit", rewardNames(lv));
		// A member just signed up holds 50 points here; the exchange tests below rely on that
		// balance.
		assertEquals("50", text(rewards, R.id.tvPointsValue));

		rewards.findViewById(R.id.imgRight).performClick();
		// The ranges arrive from the backend after the panel opens, hence the wait for four
		// radios; the first is checked to begin with.
		final AdapterRadioGroup ranges = (AdapterRadioGroup) rewards.findViewById(R.id.rgRange);
		waitFor("ranges", new Callable<Boolean>() {
			public Boolean call() {
				return ranges.getRadios().size() == 4;
			}
		});
		assertTrue(((RadioButton) ranges.getRadios().get(0)).isChecked());
		// In this data the third range leaves only the coupon reward.
		ranges.getRadios().get(2).performClick();
		rewards.findViewById(R.id.btnDone).performClick();
		waitFor("range", new Callable<Boolean>() {
			public Boolean call() {
				return "$10 Off Coupon".equals(rewardNames(lv));
			}
		});

		// merchandise of every point range
		rewards.findViewById(R.id.imgRight).performClick();
		// Going back to the first range lifts the point filter, so only the type limits the list.
		ranges.getRadios().get(0).performClick();
		rewards.findViewById(R.id.linTypeMerchandise).performClick();
		// The store selector is hidden for merchandise and shown for coupons below.
		assertEquals(View.GONE, rewards.findViewById(R.id.linSelectStore).getVisibility());
		rewards.findViewById(R.id.btnDone).performClick();
		waitFor("merchandise", new Callable<Boolean>() {
			public Boolean call() {
				return "Salon Comb, Travel Kit".equals(rewardNames(lv));
			}
		});

		// coupons of one store, picked in the reward store picker
		rewards.findViewById(R.id.imgRight).performClick();
		rewards.findViewById(R.id.linTypeCoupon).performClick();
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.linSelectStore).getVisibility());
		rewards.findViewById(R.id.linSelectStore).performClick();
		// The recorded intent serves twice: to launch the picker and as the key under which the
		// result is delivered back.
		ShadowActivity.IntentForResult pick = shadowOf(rewards).getNextStartedActivityForResult();
		assertEquals(qisRewardStoresAct.class.getName(), pick.intent.getComponent().getClassName());
		// The catalogue is paused while the picker is on top, and resumed only after
		// receiveResult, so the result arrives before onResume as on a device.
		c.pause();

		final qisRewardStoresAct stores = launch(qisRewardStoresAct.class, pick.intent);
		final ListView sl = list(stores, R.id.lvStores);
		waitFor("stores", new Callable<Boolean>() {
			public Boolean call() {
				return rows(sl) == 3;
			}
		});
		((EditText) stores.findViewById(R.id.etSearch)).setText("nowhere");
		// A query matching no store empties the list and shows the empty text instead.
		stores.findViewById(R.id.btnSearch).performClick();
		waitFor("no store", new Callable<Boolean>() {
			public Boolean call() {
				return rows(sl) == 0 && "No stores found.".equals(text(stores, R.id.tvEmpty));
			}
		});
		((EditText) stores.findViewById(R.id.etSearch)).setText("oakland");
		stores.findViewById(R.id.btnSearch).performClick();
		waitFor("Oakland", new Callable<Boolean>() {
			public Boolean call() {
				// The lower-case query yields exactly one store row.
				return rows(sl) == 1;
			}
		});
		View store = row(sl, 0);
		assertEquals("Demo Salon Oakland", ((TextView) store.findViewById(R.id.tvStoreName)).getText().toString());
		// Tapping a row finishes the picker with RESULT_OK and the chosen StoreVO under
		// "data_store".
		store.performClick();
		assertTrue(stores.isFinishing());
		Intent picked = shadowOf(stores).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(stores).getResultCode());
		assertEquals("3", ((StoreVO) picked.getSerializableExtra("data_store")).getStoreId());

		shadowOf(rewards).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		c.resume();
		// The label shows the chosen store before Done is tapped, so it is set from the returned
		// result.
		assertEquals("Demo Salon Oakland", text(rewards, R.id.tvSelectStore));
		rewards.findViewById(R.id.btnDone).performClick();
		waitFor("coupons at Oakland", new Callable<Boolean>() {
			public Boolean call() {
				return "$10 Off Coupon".equals(rewardNames(lv));
			}
		});
	}

	/** A coupon reward: too few points first, then the exchange puts the coupon in My Coupons. */
	@Test
	public void couponRewardIsExchangedForPoints() {
		String email = Members.signUp();
		final qisRewardsAct rewards = openCatalogue();
		final ListView lv = list(rewards, R.id.lvRewards);
		waitFor("rewards", new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) > 0;
			}
		});
		// The first cell of the first row is the coupon reward; its id reaches the detail screen
		// as "extra_reward_id".
		row(lv, 0).findViewById(R.id.rewardItem1).performClick();
		Intent intent = nextStarted(rewards);
		assertEquals("801", intent.getStringExtra("extra_reward_id"));

		final qisRewardDetailAct detail = launch(qisRewardDetailAct.class, intent);
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return "$10 Off Coupon".equals(text(detail, R.id.tvRewardTitle));
			}
		});
		assertEquals("$10 OFF", text(detail, R.id.tvDiscount));
		assertEquals("200", text(detail, R.id.tvRewardsPoints));
		assertEquals("Trade points for a $10 coupon.", text(detail, R.id.tvContent));
		// The participating-stores section shows for a coupon reward and is hidden for merchandise
		// below.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.linParticipatingStores).getVisibility());

		detail.findViewById(R.id.btnExchange).performClick();
		confirm();
		// With 50 of the 200 points needed, the backend refuses and the detail screen stays open.
		waitForToast("You need 200 points; you have 50.");
		assertTrue(!detail.isFinishing());

		// Earning 150 brings the balance to exactly 200, so the exchange leaves 0.
		StubState.earn(email, 150);
		detail.findViewById(R.id.btnExchange).performClick();
		confirm();
		waitForToast("$10 Off Coupon was added to My Coupons.");
		assertTrue(detail.isFinishing());
		// The session's cached points change with the reply as well as the backend's, and coupon
		// 604 is saved once.
		assertEquals(0, SessionManager.getInstance(detail).getPoints());
		assertEquals(0, StubState.points(email));
		assertEquals(1, StubState.savedCoupons(email, "604"));
	}

	/** Merchandise: a guest signs in first, then picks the delivery address it is sent to. */
	@Test
	public void merchandiseIsSentToTheChosenAddress() {
		Members.signOut();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), qisRewardDetailAct.class);
		// Opened straight from an intent with the merchandise reward's id, without the catalogue.
		intent.putExtra("extra_reward_id", "802");
		final qisRewardDetailAct detail = launch(qisRewardDetailAct.class, intent);
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return "Salon Comb".equals(text(detail, R.id.tvRewardTitle));
			}
		});
		assertEquals("50", text(detail, R.id.tvRewardsPoints2));
		assertEquals(View.GONE, detail.findViewById(R.id.linDiscount).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.linParticipatingStores).getVisibility());

		detail.findViewById(R.id.btnExchange).performClick();
		confirm();
		ShadowActivity.IntentForResult gate = shadowOf(detail).getNextStartedActivityForResult();
		// As a guest, confirming starts the sign-in gate for a result under request code 12010
		// instead of exchanging.
		assertEquals(12010, gate.requestCode);
		// The member is signed up while the gate is on top, and the address seeded, before the
		// gate's RESULT_OK is delivered; the address list then has one entry.
		String email = Members.signUp();
		StubState.addAddress(email, "1 Elm St", "Berkeley");
		shadowOf(detail).receiveResult(gate.intent, Activity.RESULT_OK, null);
		// On the gate's OK the detail screen goes on to the delivery-address picker under request
		// code 92.
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(qisDeliveryAddressAct.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(92, pick.requestCode);

		final qisDeliveryAddressAct addresses = launch(qisDeliveryAddressAct.class, pick.intent);
		final ListView al = list(addresses, R.id.lvPtr);
		waitFor("addresses", new Callable<Boolean>() {
			public Boolean call() {
				return rows(al) == 1;
			}
		});
		// the default address comes chosen
		addresses.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
		// Passing the picker's result intent back triggers the exchange; the reward costs all 50
		// points, so 0 remain.
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(addresses).getResultIntent());
		waitForToast("Salon Comb will be sent to 1 Elm St, Berkeley.");
		assertTrue(detail.isFinishing());
		assertEquals(0, StubState.points(email));
	}

	/** Game coins to points: the checks of the amount, the cap at the coins held, the trade. */
	@Test
	public void gameCoinsAreTradedForPoints() {
		String email = Members.signUp();
		StubState.setGameCoins(email, 95);
		final qisRewardsAct rewards = openCatalogue();
		// The catalogue's get-points link opens the coin conversion screen.
		rewards.findViewById(R.id.tvGetPoints).performClick();
		Intent intent = nextStarted(rewards);
		assertEquals(qisGetPointsAct.class.getName(), intent.getComponent().getClassName());

		final qisGetPointsAct coins = launch(qisGetPointsAct.class, intent);
		waitFor("coins", new Callable<Boolean>() {
			public Boolean call() {
				return text(coins, R.id.tvHaveCoins).contains("95");
			}
		});
		assertEquals("Rate: 10 game coins = 1 point", text(coins, R.id.tvCoinsRate));
		EditText from = (EditText) coins.findViewById(R.id.etFromCoin);
		coins.findViewById(R.id.btnConvert).performClick();
		// An empty amount is refused before any call is made.
		assertEquals("Please enter the number of coins.", ShadowToast.getTextOfLatestToast());
		from.setText("5");
		coins.findViewById(R.id.btnConvert).performClick();
		// Five coins are below the ten-coin rate, so they buy no point.
		assertEquals("That is too few coins for one point.", ShadowToast.getTextOfLatestToast());
		from.setText("200");
		// The screen caps the amount at the 95 coins held, and the point field shows 95 / 10 = 9
		// by whole points.
		assertEquals("95", from.getText().toString());
		assertEquals("9", text(coins, R.id.etToCoin));
		coins.findViewById(R.id.btnConvert).performClick();
		// Only whole points are bought: 9 points cost 90 coins, leaving 5 of the 95.
		waitForToast("You got 9 points for 90 coins.");
		assertTrue(text(coins, R.id.tvHaveCoins).contains("5"));
		// 50 sign-up points plus 9 give 59, in both the session and the backend.
		assertEquals(59, SessionManager.getInstance(coins).getPoints());
		assertEquals(5, StubState.gameCoins(email));
		assertEquals(59, StubState.points(email));
	}

	/** My reward history, opened by path from the profile menu: received, then used points. */
	@Test
	public void rewardHistoryShowsReceivedAndUsedPoints() {
		String email = Members.signUp();
		StubState.addAddress(email, "1 Elm St", "Berkeley");
		// The history is launched straight from an intent rather than through the profile menu.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), qisMyRewardAct.class);
		final qisMyRewardAct history = launch(qisMyRewardAct.class, intent);
		final ListView lv = list(history, R.id.lvPtr);
		waitFor("received", new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == 1;
			}
		});
		// The only received entry is the sign-up gift of 50; the row helper is shared from
		// LoyaltyTest.
		assertEquals("Received +50 Welcome gift", LoyaltyTest.rowTitle(lv, 0));
		assertEquals("50", text(history, R.id.tvPointsValue));

		((RadioButton) history.findViewById(R.id.rgPtsCvs)).performClick();
		// The used-points tab has no entries for a new member and shows the empty text.
		waitFor("nothing used", new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == 0 && "No points yet.".equals(text(history, R.id.tvEmpty));
			}
		});
	}
}
