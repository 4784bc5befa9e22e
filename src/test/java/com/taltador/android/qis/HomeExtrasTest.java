/*
 * Drives the home screen through Robolectric to check the web link tiles, the game tile and how
 * crash reports are set up. home() runs the splash first and then opens home. label() finds a tile
 * by the module's position in ServerConfig.HOME_MENU_NAME, so the grid and the lookup must read
 * the same list. Several tests write static ServerConfig or AccessToken fields before a tap, then
 * read the toasts, started intents and static state that the tap leaves behind.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.AccountTest.className;
import static com.taltador.android.qis.AccountTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.taltador.android.app.CrashHandler;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.ui.WebsiteActivity;

import org.junit.Test;

/**
 * The web link tiles of home, the game tile and crash reports.
 */
public class HomeExtrasTest extends QisTest {

	/** Home after the splash has stored the brand settings, as the program reaches it. */
	static DesktopActivity home() {
		StartTest.runSplash(launch(SplashActivity.class, null));
		return launch(DesktopActivity.class, null);
	}

	/** The label of the module's tile. */
	static String label(DesktopActivity home, String module) {
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		// The tile's position is the module's index in the comma list; for example,
		// "link2,link3,link3_blank" puts link3 at 1.
		int i = StartTest.indexOf(ServerConfig.HOME_MENU_NAME.split(","), module);
		// A null convertView makes the adapter build a fresh tile view rather than reuse one.
		View tile = grid.getAdapter().getView(i, null, grid);
		return ((TextView) tile.findViewById(R.id.tvLabel)).getText().toString();
	}

	@Test
	public void linkTilesOpenTheBrandsPagesInTheAppOrTheBrowser() {
		DesktopActivity home = home();
		// Both the in-app id and its _blank twin carry the same brand label.
		assertEquals("Our Website", label(home, "link1"));
		assertEquals("Our Website", label(home, "link1_blank"));
		// Both link1 tiles share this address: the plain id shows it inside the app, while the
		// _blank id hands it to the browser as ACTION_VIEW.
		String url = ServerConfig.getLinkUrl(home, "link1");
		assertTrue(url, url.endsWith("/qis/pages/website"));

		tapTile(home, "link1");
		Intent web = nextStarted(home);
		assertEquals(WebsiteActivity.class.getName(), className(web));
		WebsiteActivity page = launch(WebsiteActivity.class, web);
		assertEquals("Our Website", text(page, R.id.imgLeft));
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		tapTile(home, "link1_blank");
		Intent browser = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void aLinkWithoutAnAddressOpensNothing() {
		StartTest.runSplash(launch(SplashActivity.class, null));
		// the brand names a second link and leaves the third empty
		ServerConfig.HOME_MENU_NAME = "link2,link3,link3_blank";
		// Home is launched only after the menu list is replaced, so its grid and label() both
		// index the same three-item list.
		DesktopActivity home = launch(DesktopActivity.class, null);
		assertEquals("Careers", label(home, "link2"));
		assertEquals("", label(home, "link3"));
		tapTile(home, "link3");
		tapTile(home, "link3_blank");
		// Neither empty-address tap, in the app or the browser form, starts any screen.
		assertNull(nextStarted(home));
		tapTile(home, "link2");
		assertEquals("Careers", nextStarted(home).getStringExtra("title"));
	}

	@Test
	public void gameTileRegistersThenSaysTheGameIsNotInThisApp() {
		// Cleared first so that the G-prefixed id checked below can only come from this tap's
		// registration.
		AccessToken.gameAppId = null;
		Members.signUp();
		DesktopActivity home = launch(DesktopActivity.class, null);
		tapTile(home, "game");
		waitToast(home.getString(R.string.tipNoGame));
		assertTrue(AccessToken.gameAppId, AccessToken.gameAppId.startsWith("G"));
		assertFalse(App.isInGame());
		assertNull(nextStarted(home));
	}

	@Test
	public void gameRegistrationFailuresLeaveTheGame() {
		AccessToken.gameAppId = null;
		Members.signUp();
		DesktopActivity home = launch(DesktopActivity.class, null);
		// The backend rejects a key it does not know with a message, which shows as a toast while
		// gameAppId stays null.
		ServerConfig.GAME_KEY = "not-the-brands-key";
		tapTile(home, "game");
		waitToast("Unknown game key.");
		assertFalse(App.isInGame());
		assertNull(AccessToken.gameAppId);

		ServerConfig.GAME_KEY = "test-game-key";
		// Port 1 on the loopback address refuses the connection, and the tile reports that with
		// the app's network error string.
		ServerConfig.GAME_BASE_URL = "http://127.0.0.1:1/game";
		tapTile(home, "game");
		waitToast(home.getString(R.string.network_error));
		assertFalse(App.isInGame());
	}

	@Test
	public void crashReportsStayOffInThisBuild() {
		// The test build runs in developer mode, and the default uncaught-exception handler is not
		// a CrashHandler.
		assertTrue(QISApplication.DEVELOPER_MODE);
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
	}
}
