/*
 * Covers app start: the config read at process start, the splash fetching brand settings and
 * choosing the next screen, and the splash closing when the server is down. It also covers the
 * introduction's one-time path home, and the home grid of tiles and its banner. runSplash advances
 * the main looper in half-second steps until the splash starts something, because the splash moves
 * on through delayed work posted there. Tests rely on stored state: once the introduction is
 * dismissed, a later splash goes straight home.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.ui.SignInActivity;
import com.taltador.android.qis.view.HackyViewPager;
import com.taltador.android.utils.restful.HttpAssistant;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: process start, splash, introduction and home.
 */
public class StartTest extends QisTest {

	/** Runs the splash until it starts the next screen. */
	static Intent runSplash(final SplashActivity splash) {
		// A one-element array lets the anonymous Callable pass the found intent back out.
		final Intent[] next = new Intent[1];
		waitFor("the screen after the splash", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the looper clock on by 500 ms so the splash's delayed posts run;
				// nextStarted stays null until a screen has been started.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				next[0] = nextStarted(splash);
				return next[0] != null;
			}
		});
		return next[0];
	}

	@Test
	public void processStartReadsTheConfig() {
		// These values are set during application start, before any activity runs, so they are
		// already read when the test begins.
		assertEquals("http://127.0.0.1:18089/qis", HttpAssistant.getServerURL());
		assertTrue(ServerConfig.HOME_MENU_NAME.startsWith("coupon,"));
		assertEquals(1, ServerConfig.STORE_TYPE);
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void splashStoresBrandSettingsThenShowsTheIntroduction() {
		SplashActivity splash = launch(SplashActivity.class, null);
		Intent next = runSplash(splash);
		assertEquals(AppIntroductionActivity.class.getName(), next.getComponent().getClassName());
		// the settings arrive encoded and are stored readable
		assertFalse(ServerConfig.getBrandsParamValue(splash, "PAY_TYPE").isEmpty());
		assertFalse(ServerConfig.getLinkUrl(splash, "link1").isEmpty());
	}

	@Test
	public void splashExitsWhenTheServerCannotBeReached() {
		// The server is brought back in finally so the outage cannot spread to later tests.
		serverDown();
		try {
			final SplashActivity splash = launch(SplashActivity.class, null);
			waitFor("the splash to close", new Callable<Boolean>() {
				public Boolean call() {
					return splash.isFinishing();
				}
			});
			// A failing splash reports by toast and starts no next screen.
			assertNotNull(ShadowToast.getTextOfLatestToast());
			assertEquals(null, nextStarted(splash));
		} finally {
			serverUp();
		}
	}

	@Test
	public void introductionPagesLeadHomeOnce() {
		final AppIntroductionActivity intro = launch(AppIntroductionActivity.class, null);
		waitFor("the pages", new Callable<Boolean>() {
			public Boolean call() {
				// The three introduction pages are added asynchronously, so the test waits on the
				// child count.
				return ((android.view.ViewGroup) intro.findViewById(R.id.viewflow)).getChildCount() == 3;
			}
		});
		intro.findViewById(R.id.buttonDismiss).performClick();
		assertEquals(DesktopActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
		// once seen, the splash goes straight home
		Intent next = runSplash(launch(SplashActivity.class, null));
		assertEquals(DesktopActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void homeShowsEveryTileAndTheBannerAndOpensScreens() {
		final DesktopActivity home = launch(DesktopActivity.class, null);
		final GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		// Tiles follow the comma-separated HOME_MENU_NAME order, so a module's index in that
		// string is its grid position.
		String[] modules = ServerConfig.HOME_MENU_NAME.split(",");
		assertEquals(modules.length, grid.getAdapter().getCount());
		waitFor("the banner pictures", new Callable<Boolean>() {
			public Boolean call() {
				HackyViewPager pager = (HackyViewPager) home.findViewById(R.id.pager);
				// More than one page means the banner pictures have arrived; no adapter or a
				// single page keeps the wait going.
				return pager.getAdapter() != null && pager.getAdapter().getCount() > 1;
			}
		});
		assertFalse(((TextView) home.findViewById(R.id.txtCityStadiumPicInfo)).getText().toString().isEmpty());

		// The tile view is built straight from the adapter for the news position and clicked.
		grid.getAdapter().getView(indexOf(modules, "news"), null, grid).performClick();
		assertEquals(qisNewsAct.class.getName(), nextStarted(home).getComponent().getClassName());
		// a tile that needs a user sends a guest to sign in first
		grid.getAdapter().getView(indexOf(modules, "loyalty"), null, grid).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// The sign-in screen is started for a result, with the request code home uses for it.
		assertEquals(12005, signIn.requestCode);
	}

	/**
	 * Linear search; for modules coupon,news the call indexOf(modules, "news") gives 1, and a
	 * missing name fails the test with an AssertionError naming it.
	 */
	static int indexOf(String[] a, String s) {
		for (int i = 0; i < a.length; i++)
			if (a[i].equals(s))
				return i;
		throw new AssertionError(s);
	}
}
