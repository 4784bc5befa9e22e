/*
 * Exercises the delivery address screens under Robolectric. Helpers seed and read back addresses
 * straight through the app's AddressService proxy, while each test drives the list and edit
 * screens by clicking their views. Every test starts with Members.signUp, so the seeded addresses
 * belong to the member the screens load for. List data arrives asynchronously, so screens are
 * launched and then polled with waitFor. A screen started for result is taken from the caller's
 * shadow and launched by hand, and its result is passed back with receiveResult. Assertions then
 * check both the views and what saved() returns.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.taltador.android.qis.AccountTest.Call;
import com.taltador.android.qis.service.AddressService;
import com.taltador.android.qis.ui.qisDeliveryAddressAct;
import com.taltador.android.qis.ui.qisModifyDeliveryAddressAct;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Delivery addresses: the list with select and delete, new and edited addresses.
 */
public class AddressTest extends QisTest {

	/**
	 * Gets the AddressService proxy from the shared RESTfulClient; its calls report through an
	 * AsyncCallback instead of returning a value.
	 */
	static AddressService addresses() {
		return RESTfulClient.getInstance().getClientProxy(AddressService.class);
	}

	/** The signed-in user's addresses as the backend has them. */
	static List<DeliveryAddressVO> saved() {
		// AccountTest.reply runs the call and hands back the raw reply, which Response.parse and
		// DeliveryAddressVO.parseList turn into addresses in the backend's order. The tests rely
		// on that order matching the list rows.
		return DeliveryAddressVO.parseList(Response.parse(AccountTest.reply(new Call() {
			public void run(AsyncCallback cb) {
				addresses().getDeliveryAddressList(cb);
			}
		})));
	}

	/**
	 * Every seeded address has the same phone, street, state CA and zip; only the name, city and
	 * default flag vary. If the backend refuses one, the assertion fails at once, so later row
	 * counts never wait on an address that was never added.
	 */
	static void add(final String name, final String city, final boolean isDefault) {
		assertTrue(Response.parse(AccountTest.reply(new Call() {
			public void run(AsyncCallback cb) {
				// The empty strings fill the first and third arguments of addDeliveryAddress,
				// which this helper leaves blank.
				addresses().addDeliveryAddress("", name, "", "4155550100", "1 Main St", city, "CA", "94105", isDefault, cb);
			}
		})).isSuccess());
	}

	/**
	 * Row count of the address list, R.id.lvPtr, through the inherited rows(ListView) helper.
	 */
	static int rows(Activity a) {
		return rows(list(a, R.id.lvPtr));
	}

	static View row(Activity a, int position) {
		return row(list(a, R.id.lvPtr), position);
	}

	/** The address list as a screen of the app opens it (the home screen stands for the caller). */
	static qisDeliveryAddressAct openList(final int count) {
		launch(DesktopActivity.class, null);
		final qisDeliveryAddressAct act = launch(qisDeliveryAddressAct.class, qisDeliveryAddressAct.creaIntent(null));
		waitRows(act, count);
		return act;
	}

	static void waitRows(final Activity act, final int count) {
		// Polls for an exact match, so a wait for 1 row after a delete passes only once the second
		// row has gone, not while the list still shows two.
		waitFor(count + " addresses", new Callable<Boolean>() {
			public Boolean call() {
				return rows(act) == count;
			}
		});
	}

	@Test
	public void aRewardSentByPostAsksForTheAddress() {
		// Oakland is added second and as the default, so it is row 1 and arrives selected. Reward
		// "802" is opened, and exchanging it starts the address list for result.
		Members.signUp();
		add("Ann Lee", "San Francisco", false);
		add("Ann Lee", "Oakland", true);
		launch(DesktopActivity.class, null);
		final qisRewardDetailAct reward = launch(qisRewardDetailAct.class, qisRewardDetailAct.createIntent("802"));
		waitFor("the reward", new Callable<Boolean>() {
			public Boolean call() {
				return text(reward, R.id.tvRewardTitle).length() > 0;
			}
		});
		reward.findViewById(R.id.btnExchange).performClick();
		// The exchange asks for confirmation first; confirming starts the address screen for
		// result.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		// Robolectric records the for-result start without running it, so the intent is taken from
		// the reward screen's shadow and launched here.
		IntentForResult started = shadowOf(reward).getNextStartedActivityForResult();
		qisDeliveryAddressAct act = launch(qisDeliveryAddressAct.class, started.intent);
		waitRows(act, 2);
		// the default address comes chosen
		assertEquals(View.VISIBLE, row(act, 1).findViewById(R.id.ivSelect).getVisibility());
		assertEquals(View.GONE, row(act, 0).findViewById(R.id.ivSelect).getVisibility());

		// Selection is single: tapping row 0 shows its ivSelect and hides row 1's.
		row(act, 0).performClick();
		assertEquals(View.VISIBLE, row(act, 0).findViewById(R.id.ivSelect).getVisibility());
		assertEquals(View.GONE, row(act, 1).findViewById(R.id.ivSelect).getVisibility());
		act.findViewById(R.id.btnDone).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// Hands the address screen's result intent back to the reward screen, paired with the
		// intent it was started with, as the platform does after finish.
		shadowOf(reward).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
		// The toast names San Francisco, the row picked, not the Oakland default, so the choice
		// really travels through the result.
		AccountTest.waitToast("Salon Comb will be sent to 1 Main St, San Francisco.");
		assertEquals(0, AccountTest.session().getPoints());
	}

	@Test
	public void deleteAnAddressInEditMode() {
		// Oakland, the default, is row 1 and is the one deleted below.
		Members.signUp();
		add("Ann Lee", "San Francisco", false);
		add("Ann Lee", "Oakland", true);
		final qisDeliveryAddressAct act = openList(2);
		// imgRight switches the list into edit mode, where each row shows its btnDelete.
		act.findViewById(R.id.imgRight).performClick();
		View delete = row(act, 1).findViewById(R.id.btnDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Delete asks for confirmation; only after confirm_button is pressed does the list reload
		// with one row.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		waitRows(act, 1);
		// Checked against the backend, not the screen: only San Francisco remains after the
		// Oakland default goes.
		List<DeliveryAddressVO> left = saved();
		assertEquals(1, left.size());
		assertEquals("San Francisco", left.get(0).getCity());
		// the one left becomes the default
		assertTrue(left.get(0).isDefault());
	}

	@Test
	public void doneWithoutAChoiceAsksForOne() {
		// Both addresses are added with isDefault false.
		Members.signUp();
		add("Ann Lee", "San Francisco", false);
		add("Bo Lee", "Oakland", false);
		qisDeliveryAddressAct act = openList(2);
		// the first address saved is the default: deselect it
		row(act, 0).performClick();
		// With no row selected, Done shows a toast and leaves the screen open.
		act.findViewById(R.id.btnDone).performClick();
		assertEquals("Please choose one!", toast());
		assertFalse(act.isFinishing());
	}

	@Test
	public void anEmptyListOpensANewAddressThatComesBackInIt() {
		// With no addresses, the list shows a toast and then opens the new-address form for result
		// by itself.
		Members.signUp();
		launch(DesktopActivity.class, null);
		final qisDeliveryAddressAct act = launch(qisDeliveryAddressAct.class, qisDeliveryAddressAct.creaIntent(null));
		waitFor("the empty list", new Callable<Boolean>() {
			public Boolean call() {
				return "You have no addresses yet.".equals(toast());
			}
		});
		// Advances the main looper's clock by one second, so work posted with a delay, here the
		// opening of the form, has run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(qisModifyDeliveryAddressAct.class.getName(), started.intent.getComponent().getClassName());

		final qisModifyDeliveryAddressAct form = launch(qisModifyDeliveryAddressAct.class, started.intent);
		// The form's first-name field arrives filled with the session nickname.
		assertEquals(AccountTest.session().getNickname(), text(form, R.id.etFirstName));
		// A name like "2 Ann" is refused with the alertInvalidName toast, and the form stays open.
		type(form, R.id.etFirstName, "2 Ann");
		form.findViewById(R.id.btnDeliveryDone).performClick();
		assertEquals(form.getString(R.string.alertInvalidName), toast());

		type(form, R.id.etFirstName, "Ann Lee");
		type(form, R.id.etPhone, "4155550100");
		type(form, R.id.etAddress, "9 Pine St");
		type(form, R.id.etCity, "Oakland");
		type(form, R.id.etZipcode, "94607");
		form.findViewById(R.id.btnDeliveryDone).performClick();
		// With every other field filled, the missing state is reported through alertEmpty with
		// "State" as its argument.
		assertEquals(form.getString(R.string.alertEmpty, "State"), toast());

		// the states come from the app's own table, the field keeps the abbreviation
		form.findViewById(R.id.tvState).performClick();
		// The state picker is an AlertDialog whose ListView holds Map.Entry items; the wait lasts
		// until that dialog and its list exist.
		waitFor("the states", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog
						&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null;
			}
		});
		ListView states = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Looks for the entry whose key is "California" and clicks it through the adapter's view.
		// The field then shows the value, "CA".
		for (int i = 0; i < states.getCount(); i++) {
			if ("California".equals(String.valueOf(((java.util.Map.Entry<?, ?>) states.getItemAtPosition(i)).getKey()))) {
				states.performItemClick(states.getAdapter().getView(i, null, states), i, i);
				break;
			}
		}
		assertEquals("CA", text(form, R.id.tvState));
		form.findViewById(R.id.btnDeliveryDone).performClick();
		AccountTest.waitFinish(form);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The result carries no data; RESULT_OK alone is enough for the list to reload.
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, null);
		waitRows(act, 1);
		DeliveryAddressVO saved = saved().get(0);
		assertEquals("9 Pine St", saved.getAddress());
		assertEquals("CA", saved.getState());
		// The only address becomes the default, even though the form never ticked cbSetAsDefault.
		assertTrue(saved.isDefault());
	}

	@Test
	public void editAnAddressInEditMode() {
		// San Francisco is the default and Oakland is not, so the edit below moves the default.
		Members.signUp();
		add("Ann Lee", "San Francisco", true);
		add("Bo Lee", "Oakland", false);
		qisDeliveryAddressAct act = openList(2);
		act.findViewById(R.id.imgRight).performClick();
		// In edit mode, tapping a row opens the edit form for that address for result instead of
		// selecting it.
		row(act, 1).performClick();
		IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		Intent intent = started.intent;
		qisModifyDeliveryAddressAct form = launch(qisModifyDeliveryAddressAct.class, intent);
		assertEquals("Oakland", text(form, R.id.etCity));
		assertEquals("CA", text(form, R.id.tvState));
		type(form, R.id.etCity, "Berkeley");
		// Ticks cbSetAsDefault, which starts unticked because Oakland was not the default.
		form.findViewById(R.id.cbSetAsDefault).performClick();
		form.findViewById(R.id.btnDeliveryDone).performClick();
		AccountTest.waitFinish(form);

		// The edited address keeps its position 1. It takes the default, and San Francisco loses
		// it.
		List<DeliveryAddressVO> all = saved();
		assertEquals(2, all.size());
		assertEquals("Berkeley", all.get(1).getCity());
		assertTrue(all.get(1).isDefault());
		assertFalse(all.get(0).isDefault());
		// The edit form is started with request code 0.
		assertEquals(0, started.requestCode);
	}
}
