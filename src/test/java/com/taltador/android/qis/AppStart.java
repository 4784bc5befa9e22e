/*
 * Runs the app's start-up path and prints what the home screen shows, as a test method with no
 * assertions. The intent produced by the splash screen is followed to DesktopActivity, passing
 * through the introduction screen only when the splash leads there. Once the banner pager has a
 * page, the title, the banner count and caption, and each grid tile are written to standard
 * output.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.taltador.android.qis.view.HackyViewPager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): the backend replacement, then the app from its launcher to the
 * home screen, whose content is printed. Not part of the test run.
 */
public class AppStart extends QisTest {

	@Test
	public void start() {
		SplashActivity splash = launch(SplashActivity.class, null);
		Intent next = StartTest.runSplash(splash);
		System.out.println("splash -> " + next.getComponent().getShortClassName());
		// The splash leads either straight home or first to the introduction screen. Dismissing
		// the introduction yields the intent for the home screen.
		if (next.getComponent().getClassName().equals(AppIntroductionActivity.class.getName())) {
			AppIntroductionActivity intro = Robolectric.buildActivity(AppIntroductionActivity.class, next).setup().get();
			intro.findViewById(R.id.buttonDismiss).performClick();
			next = nextStarted(intro);
			System.out.println("introduction -> " + next.getComponent().getShortClassName());
		}
		final DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class, next).setup().get();
		// The banner adapter fills asynchronously, so printing waits until it reports at least one
		// page.
		waitFor("the banner", new Callable<Boolean>() {
			public Boolean call() {
				HackyViewPager pager = (HackyViewPager) home.findViewById(R.id.pager);
				return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
			}
		});
		System.out.println("== Home ==");
		System.out.println("title: " + text(home, R.id.txtHomeTitle));
		HackyViewPager pager = (HackyViewPager) home.findViewById(R.id.pager);
		System.out.println("banner: " + pager.getAdapter().getCount() + " pictures, caption \""
				+ text(home, R.id.txtCityStadiumPicInfo) + "\"");
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		StringBuilder tiles = new StringBuilder();
		// Each tile is built straight from the adapter with getView, so every tile is printed
		// whatever the grid has laid out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			// Tiles are separated by ", " with none before the first. Each prints its content
			// description followed by its label in quotes.
			tiles.append(i == 0 ? "" : ", ").append(cell.getContentDescription()).append(" \"")
					.append(((TextView) cell.findViewById(R.id.tvLabel)).getText()).append('"');
		}
		System.out.println("tiles: " + tiles);
	}
}
