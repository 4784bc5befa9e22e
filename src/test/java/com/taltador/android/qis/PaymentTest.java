/*
 * Robolectric tests of card payment at checkout, one per payType setting. A booking placed for
 * card payment opens the checkout screen; card screens are launched from the intents recorded as
 * started for a result, and their results are handed back with returnTo, so each step is driven by
 * hand. Gateways.approve switches the gateways between declining and approving, and
 * StubState.brandSetting picks the payType; restore resets both and signs out after each test.
 * Helpers fill and save card forms and pick states and expiry dates from dialogs.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.ScheduleTest.book;
import static com.taltador.android.qis.ScheduleTest.contact;
import static com.taltador.android.qis.ScheduleTest.next;
import static com.taltador.android.qis.ScheduleTest.nextForResult;
import static com.taltador.android.qis.ScheduleTest.returnTo;
import static com.taltador.android.qis.ScheduleTest.startSignedUp;
import static com.taltador.android.qis.ScheduleTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.schedule.ConfirmPaymentEditActivity;
import com.taltador.android.qis.schedule.NewCreditCardActivity;
import com.taltador.android.qis.schedule.ScheduleCheckOutActivity;
import com.taltador.android.qis.schedule.SchedulePlaceOrderActivity;
import com.taltador.android.qis.ui.appts.MyApptsActivity;
import com.taltador.android.qis.ui.appts.MyApptsDetailActivity;
import com.taltador.stub.Gateways;
import com.taltador.stub.StubState;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Paying a booking by card with each gateway the brand's payType can name: cards
 * added, edited and deleted on the checkout screen, then the charge. The
 * gateway stand-ins decline until the test lets them approve.
 */
public class PaymentTest extends QisTest {

	/**
	 * Runs after every test, so approving gateways or a changed payType left by one test cannot
	 * affect the next.
	 */
	@After
	public void restore() {
		Gateways.approve(false);
		StubState.brandSetting("payType", "1");
		Members.signOut();
	}

	/** A booking of a $30 haircut placed for payment by card: the checkout screen. */
	static ScheduleCheckOutActivity checkout(SchedulePlaceOrderActivity po, IntentForResult[] started) {
		contact(po);
		// Choosing credit card before submit makes submit open checkout for a result instead of
		// ending the booking.
		po.findViewById(R.id.rlUseCreditCard).performClick();
		po.findViewById(R.id.btnSubmit).performClick();
		// The request goes out through the array, so the caller can later use returnTo to reach
		// the place-order screen.
		started[0] = nextForResult(ScheduleCheckOutActivity.class);
		final ScheduleCheckOutActivity co = launch(ScheduleCheckOutActivity.class, started[0].intent);
		assertEquals("Total: $38.55", text(co, R.id.txtCheckoutDetailTotal));
		return co;
	}

	/** The alert dialog shown last that has a list or buttons (not a progress dialog). */
	static AlertDialog latestAlert() {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Progress dialogs are passed over: they come up during server calls and carry no
				// list or buttons.
				return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the state field and picks the state from its list. */
	static void pickState(Activity a, String name) {
		// Clearing the record first means latestAlert can only find the dialog this click opens,
		// not an older one.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.tvState).performClick();
		AlertDialog d = latestAlert();
		Adapter items = shadowOf(d).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (String.valueOf(items.getItem(i)).startsWith(name)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError(name);
	}

	/** Fills the new-card form of the brand's gateway (payType). */
	static void fillCard(NewCreditCardActivity card, String payType, String number, String holder) {
		type(card, R.id.etCardNumber, number);
		// payType 2 takes the whole name in one field; the others split holder at spaces into
		// first and last name, so holder needs at least two words, and a one-word holder throws.
		if ("2".equals(payType)) {
			type(card, R.id.etName, holder);
		} else {
			type(card, R.id.etFirstName, holder.split(" ")[0]);
			type(card, R.id.etLastName, holder.split(" ")[1]);
		}
		type(card, R.id.etPayCVV, "123");
		type(card, R.id.etPhone, "4155550123");
		type(card, R.id.etAddress, "1 Main St");
		type(card, R.id.etCity, "San Francisco");
		type(card, R.id.etZipcode, "94105");
		pickState(card, "California");
		ShadowAlertDialog.reset();
		card.findViewById(R.id.etPayExpiration).performClick();
		// The expiry picker is accepted as it opens, with the positive button; idling the looper
		// applies the choice before the caller saves.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the new card (the header's right button) and hands the result to checkout. */
	static void saveCard(ScheduleCheckOutActivity co, IntentForResult started, final NewCreditCardActivity card) {
		card.findViewById(R.id.imgRight).performClick();
		// The card screen finishes only after a save succeeds, so this wait fails while the
		// gateway declines.
		waitFor("the card saved", new Callable<Boolean>() {
			public Boolean call() {
				return card.isFinishing();
			}
		});
		returnTo(co, started, card);
	}

	static Callable<Boolean> toastMatches(final String regex) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A null toast gives false instead of an exception.
				return toast() != null && toast().matches(regex);
			}
		};
	}

	static void confirmDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog must carry confirm_button, or findViewById returns null and the click
		// throws.
		d.findViewById(R.id.confirm_button).performClick();
	}

	static String rowText(ListView lv, int i, int id) {
		return ((TextView) row(lv, i).findViewById(id)).getText().toString();
	}

	/**
	 * The card jobs on the checkout screen for one gateway: the add-card screen opens by itself
	 * (no cards yet); a short number is refused, the gateway declines, then approves; a second
	 * card is added, the first edited and the second deleted in edit mode; the charge is declined,
	 * then approved, and the booking shows as paid by card.
	 */
	private void cardsAndPay(String payType, String shownNumber) {
		StubState.brandSetting("payType", payType);
		startSignedUp();
		SchedulePlaceOrderActivity po = book(0, 0);
		IntentForResult[] started = new IntentForResult[1];
		final ScheduleCheckOutActivity co = checkout(po, started);

		// With no cards yet, checkout opens the new-card screen by itself, so that start is
		// already recorded.
		IntentForResult cardStarted = nextForResult(NewCreditCardActivity.class);
		NewCreditCardActivity card = launch(NewCreditCardActivity.class, cardStarted.intent);
		fillCard(card, payType, "4111", "Carl Doe");
		card.findViewById(R.id.imgRight).performClick();
		// A four-digit number is refused on the card screen with the card-number toast.
		assertEquals(card.getString(R.string.alertcardNumber), toast());
		fillCard(card, payType, "4111111111111111", "Carl Doe");
		card.findViewById(R.id.imgRight).performClick();
		// The case-insensitive pattern accepts either wording of the decline, and the card screen
		// must stay open.
		waitFor("the decline", toastMatches("(?is).*(fail|declined).*"));
		assertFalse(card.isFinishing());
		Gateways.approve(true);
		saveCard(co, cardStarted, card);
		final ListView cards = waitRows(co, R.id.lsvPaymentCards, 1);
		// Each gateway masks the number its own way, so the expected text comes from the caller.
		assertEquals(shownNumber, rowText(cards, 0, R.id.txtPayMentCardsNumber));

		// a second card, edit the first, delete the second
		co.findViewById(R.id.txtSelectCreaditCard).performClick();
		cardStarted = nextForResult(NewCreditCardActivity.class);
		card = launch(NewCreditCardActivity.class, cardStarted.intent);
		fillCard(card, payType, "5555555555554444", "Dana Roe");
		saveCard(co, cardStarted, card);
		waitRows(co, R.id.lsvPaymentCards, 2);
		// The list order is not fixed, so the first card's row is found by its holder's name.
		int carl = rowText(cards, 0, R.id.txtCardsName).startsWith("Carl") ? 0 : 1;
		// The header's right button toggles edit mode, in which a row tap opens the edit screen;
		// the same button later leaves it.
		co.findViewById(R.id.imgRight).performClick();
		row(cards, carl).performClick();
		IntentForResult editStarted = nextForResult(ConfirmPaymentEditActivity.class);
		final ConfirmPaymentEditActivity edit = launch(ConfirmPaymentEditActivity.class, editStarted.intent);
		type(edit, R.id.etAddress, "");
		edit.findViewById(R.id.imgRight).performClick();
		// An emptied address is refused with the empty-field toast naming Billing Address.
		assertEquals(edit.getString(R.string.alertEmpty, "Billing Address"), toast());
		type(edit, R.id.etAddress, "9 Pier St");
		edit.findViewById(R.id.imgRight).performClick();
		waitFor("the card saved", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		returnTo(co, editStarted, edit);
		waitFor("the edited card", new Callable<Boolean>() {
			public Boolean call() {
				return cards.getAdapter().getCount() == 2 && rowText(cards, 0, R.id.txtPayMentCardInfo).startsWith("9 Pier St")
						|| rowText(cards, 1, R.id.txtPayMentCardInfo).startsWith("9 Pier St");
			}
		});
		// Found again because the edit may reorder the rows; the other row, 1 - carl, is the one
		// deleted.
		carl = rowText(cards, 0, R.id.txtCardsName).startsWith("Carl") ? 0 : 1;
		row(cards, 1 - carl).findViewById(R.id.imvPayMentCardEditDel).performClick();
		// The delete waits for this confirmation.
		confirmDialog();
		waitFor("one card left", new Callable<Boolean>() {
			public Boolean call() {
				return cards.getAdapter().getCount() == 1;
			}
		});
		co.findViewById(R.id.imgRight).performClick();

		// pay: declined, then approved
		Gateways.approve(false);
		// Pay now stays disabled until a card is selected; idling lets the selection reach the
		// button.
		assertFalse(co.findViewById(R.id.btnCheckOutPayNow).isEnabled());
		row(cards, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(co.findViewById(R.id.btnCheckOutPayNow).isEnabled());
		// Clears the earlier decline toast, so the wait below matches only the charge's decline.
		ScheduleTest.clearToast();
		co.findViewById(R.id.btnCheckOutPayNow).performClick();
		waitFor("the decline", toastMatches("(?is).*declined.*"));
		assertFalse(co.isFinishing());
		Gateways.approve(true);
		co.findViewById(R.id.btnCheckOutPayNow).performClick();
		waitFor("the payment", new Callable<Boolean>() {
			public Boolean call() {
				return co.isFinishing();
			}
		});
		// RESULT_OK is what the place-order screen gets back when the payment went through.
		assertEquals(Activity.RESULT_OK, shadowOf(co).getResultCode());
		returnTo(po, started[0], co);

		MyApptsActivity appts = launch(MyApptsActivity.class, next(MyApptsActivity.class));
		row(waitRows(appts, R.id.lvPtrPs, 1), 0).findViewById(R.id.linInfo).performClick();
		Activity detail = launch(MyApptsDetailActivity.class, next(MyApptsDetailActivity.class));
		// The paid booking's detail shows the card's last four digits, the Paid status and the
		// total charged.
		waitFor("the paid order", textIs(detail, R.id.tvApptPaidCardInfo, "Card ending 1111"));
		assertTrue(text(detail, R.id.tvApptStatus).contains("Paid"));
		assertEquals("$38.55", text(detail, R.id.tvApptTotal));
	}

	@Test
	public void authorizeNetCardsAndPayment() {
		cardsAndPay("1", "XXXX1111");
	}

	@Test
	public void trustCommerceCardsAndPayment() {
		cardsAndPay("2", "XXXX  1111");
	}

	@Test
	public void proPayCardsAndPayment() {
		cardsAndPay("3", "4***********1111");
		// For payType 3 the checkout's PROPAY_URI must point at the test server, checked by its
		// prefix.
		assertTrue(ScheduleCheckOutActivity.PROPAY_URI.startsWith("http://127.0.0.1:18089/"));
	}

	/** A charge whose report to the server fails still ends the checkout: no second charge. */
	@Test
	public void chargeWithAFailedReportEndsTheCheckout() {
		StubState.brandSetting("payType", "1");
		startSignedUp();
		SchedulePlaceOrderActivity po = book(0, 0);
		final ScheduleCheckOutActivity co = checkout(po, new IntentForResult[1]);
		IntentForResult cardStarted = nextForResult(NewCreditCardActivity.class);
		NewCreditCardActivity card = launch(NewCreditCardActivity.class, cardStarted.intent);
		fillCard(card, "1", "4111111111111111", "Carl Doe");
		Gateways.approve(true);
		saveCard(co, cardStarted, card);
		row(waitRows(co, R.id.lsvPaymentCards, 1), 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		serverDown();
		// The finally brings the server back even if the wait fails, so later tests are not left
		// offline.
		try {
			co.findViewById(R.id.btnCheckOutPayNow).performClick();
			waitFor("the checkout to end", new Callable<Boolean>() {
				public Boolean call() {
					return co.isFinishing();
				}
			});
		} finally {
			serverUp();
		}
		// Checkout ends with RESULT_OK even though the report failed, so the card cannot be
		// charged again from this screen.
		assertEquals(Activity.RESULT_OK, shadowOf(co).getResultCode());
	}

	/** Backing out of checkout, confirmed, cancels the order; the booking screen closes too. */
	@Test
	public void backingOutOfCheckoutCancelsTheOrder() {
		startSignedUp();
		SchedulePlaceOrderActivity po = book(0, 0);
		IntentForResult[] started = new IntentForResult[1];
		final ScheduleCheckOutActivity co = checkout(po, started);
		// btnLeft backs out of checkout, and its dialog must be confirmed before the order is
		// cancelled.
		co.findViewById(R.id.btnLeft).performClick();
		confirmDialog();
		waitFor("the cancel", new Callable<Boolean>() {
			public Boolean call() {
				return co.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_CANCELED, shadowOf(co).getResultCode());
		// RESULT_CANCELED, handed back, makes the place-order screen finish as well.
		returnTo(po, started[0], co);
		assertTrue(po.isFinishing());
		// the time is free again and the order is no appointment
		MyApptsActivity appts = launch(MyApptsActivity.class, null);
		waitFor("the empty list", textIs(appts, R.id.tvEmpty, "You have no upcoming appointments."));
	}
}
