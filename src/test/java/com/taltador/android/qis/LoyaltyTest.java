/*
 * Walks the loyalty screens end to end against the stub backend: the sign-in gate, the QR card,
 * the stamp card and the paged point log. Members supplies the accounts and StubState.earn adds
 * points on the backend. Each screen loads its data asynchronously, so every check first waits
 * through waitFor for the text or row count that the load leaves. A screen is reached by taking
 * the intent a tap started and launching it, so the extras passed between screens are under test
 * too.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.stub.StubState;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.ui.SignInActivity;
import com.taltador.android.qis.ui.WebsiteActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoyaltyTest extends QisTest {

	@Test
	public void loyaltyTileSignsInAndShowsTheQrCard() throws Exception {
		// The member exists but is signed out, so the tile has to go through sign-in first.
		final String email = Members.registered();
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "loyalty");
		ShadowActivity.IntentForResult gate = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), gate.intent.getComponent().getClassName());
		// The tile asks sign-in for a result under this request code, and the same intent is
		// handed back below.
		assertEquals(12005, gate.requestCode);

		final SignInActivity signIn = launch(SignInActivity.class, gate.intent);
		((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
		((EditText) signIn.findViewById(R.id.etPassword)).setText(Members.PASSWORD);
		signIn.findViewById(R.id.btnSignIn).performClick();
		// Sign-in calls the backend asynchronously and finishes its screen only once the answer
		// arrives.
		waitFor("sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return signIn.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// Robolectric does not deliver the result by itself, so handing RESULT_OK to home with the
		// gate intent is what lets home go on to the loyalty screen.
		shadowOf(home).receiveResult(gate.intent, Activity.RESULT_OK, null);
		Intent next = nextStarted(home);
		assertEquals(qisLoyaltyAct.class.getName(), next.getComponent().getClassName());

		final qisLoyaltyAct card = launch(qisLoyaltyAct.class, next);
		waitFor("QR card", new Callable<Boolean>() {
			public Boolean call() {
				return text(card, R.id.txtLoyaltyQRtip).contains("points");
			}
		});
		// A freshly registered member shows 50 points here; the stamp and survey figures elsewhere
		// build on that amount.
		assertEquals("Earn 1 point for every dollar you spend. You have 50 points.", text(card, R.id.txtLoyaltyQRtip));
		assertEquals("My Points", text(card, R.id.btnLoyaltyMyPoints));
		// the card's picture is the member's card id as a QR code
		String picture = SharedPreferencesUtils.getInstent(card).getSP(SessionManager.getInstance(card).getUserId());
		// Decoding the picture gives the card id that the My Points button must pass on as
		// favoriteId.
		String cardId = scan(ServerConfig.CLIENT_DEFAULT_URL + "/images/" + picture);
		card.findViewById(R.id.imgRight).performClick();
		Intent help = nextStarted(card);
		assertEquals(WebsiteActivity.class.getName(), help.getComponent().getClassName());
		String url = help.getStringExtra(BaseNavigator.EXTRA_URL);
		// The help page carries the session token as a query parameter, and fetching it checks
		// that the stub serves the rewards page at that address.
		assertEquals(ServerConfig.CLIENT_DEFAULT_URL + "/loyalty/help?token=" + AccessToken.getToken(), url);
		assertTrue(MoreTest.get(url).contains("<h1>Salon Rewards</h1>"));
		card.findViewById(R.id.btnLoyaltyMyPoints).performClick();
		Intent stamps = nextStarted(card);
		assertEquals(qisCardDetailAct.class.getName(), stamps.getComponent().getClassName());
		assertEquals(cardId, stamps.getStringExtra("favoriteId"));
	}

	/** The text of the QR code in the picture at url. */
	static String scan(String url) throws Exception {
		// ImageIO fetches and decodes the image over HTTP. The pixels become a luminance source,
		// then a binarized bitmap, and ZXing tries its readers on it. decode throws
		// NotFoundException when it finds no code, which fails the test.
		BufferedImage picture = ImageIO.read(new URL(url));
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(picture)))).getText();
	}

	/** The stamp card of the QR screen: one stamp per 10 points up to 100, lit by the points. */
	@Test
	public void stampCardLightsStampsByPoints() {
		String email = Members.signUp();
		// Three points on top of the 50 a new member starts with, so the card must show 53.
		StubState.earn(email, 3);
		final qisLoyaltyAct qr = launch(qisLoyaltyAct.class, null);
		waitFor("QR card", new Callable<Boolean>() {
			public Boolean call() {
				return text(qr, R.id.txtLoyaltyQRtip).contains("points");
			}
		});
		qr.findViewById(R.id.btnLoyaltyMyPoints).performClick();
		final qisCardDetailAct card = launch(qisCardDetailAct.class, nextStarted(qr));
		waitFor("stamp card", new Callable<Boolean>() {
			public Boolean call() {
				return "53".equals(text(card, R.id.tvPoints));
			}
		});
		GridView grid = (GridView) card.findViewById(R.id.gvCardPoints);
		ListAdapter stamps = grid.getAdapter();
		// Ten stamps at 10 points each cover 100 points.
		assertEquals(10, stamps.getCount());
		for (int i = 0; i < 10; i++) {
			View light = stamps.getView(i, null, grid).findViewById(R.id.ivCardPointLight);
			// With 53 points, stamps 0 through 5 are lit and stamps 6 through 9 are gone.
			assertEquals("stamp " + i, i <= 5 ? View.VISIBLE : View.GONE, light.getVisibility());
		}
		assertEquals("Every 10 points fill a stamp.", text(card, R.id.tvTip));
		assertEquals("Total Points", text(card, R.id.tvTotalPoints));
		assertEquals("Points history", text(card, R.id.btnPointsHistory));

		card.findViewById(R.id.btnPointsHistory).performClick();
		assertEquals(qisMyLoyaltyAct.class.getName(), nextStarted(card).getComponent().getClassName());
	}

	/**
	 * The point log: received and used tabs, 15 rows a page, the next page on a pull up, asked for
	 * again after a pull up that failed.
	 */
	@Test
	public void pointLogPagesAndSwitchesTabs() {
		String email = Members.signUp();
		// 19 earned entries plus the welcome gift make 20 rows: a first page of 15 and a second
		// page of 5.
		StubState.earn(email, 19);
		final qisMyLoyaltyAct log = launch(qisMyLoyaltyAct.class, null);
		final PullToRefreshListView lv = (PullToRefreshListView) log.findViewById(R.id.lvPtr);
		final ListView list = lv.getRefreshableView();
		waitFor("first page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		assertEquals(15, rows(list));
		// The toast count is taken before the failing pull, so the wait below ends only on a new
		// toast.
		final int toasts = ShadowToast.shownToastCount();
		// The finally brings the server back even if the wait times out, so the later pulls in
		// this test still reach the backend.
		serverDown();
		try {
			// pullToRefresh(false) returns true here because another page is still due.
			assertTrue(lv.pullToRefresh(false));
			waitFor("the network error", new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
		} finally {
			serverUp();
		}
		// The failed pull neither adds rows nor drops the page already shown.
		assertEquals(15, rows(list));
		assertTrue(lv.pullToRefresh(false));
		waitFor("second page", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 20;
			}
		});
		// All 20 rows are in, so a further pull asks for nothing and returns false.
		assertFalse(lv.pullToRefresh(false));
		// The welcome gift is the oldest entry and comes last, at row 19.
		assertEquals("Received +50 Welcome gift", rowTitle(list, 19));

		((RadioButton) log.findViewById(R.id.rbTabRight)).performClick();
		// The used tab reloads the list; this member has spent nothing, so the list shows its
		// empty text and no rows.
		waitFor("used tab", new Callable<Boolean>() {
			public Boolean call() {
				return "No points yet.".equals(text(log, R.id.tvEmpty));
			}
		});
		assertEquals(0, rows(list));
	}

	static String rowTitle(ListView list, int row) {
		// Adapter positions count the list's header views first, so the row index is shifted past
		// them.
		View v = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
		return ((android.widget.TextView) v.findViewById(R.id.tvTitle)).getText().toString();
	}
}
