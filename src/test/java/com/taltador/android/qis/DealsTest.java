package com.taltador.android.qis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

public class DealsTest extends QisTest {

	@Test
	public void explore() {
		final SplashActivity splash = launch(SplashActivity.class, null);
		for (int i = 0; i < 100 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
		Intent home = nextStarted(splash);
		System.out.println("NEXT " + home);
		DesktopActivity desk = launch(DesktopActivity.class, home);
		GridView gv = (GridView) desk.findViewById(R.id.gvDesktop);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			View v = gv.getAdapter().getView(i, null, gv);
			System.out.println("TILE " + v.getContentDescription());
			if ("deals".equals(String.valueOf(v.getContentDescription()))) {
				v.performClick();
			}
		}
		Intent deals = nextStarted(desk);
		System.out.println("DEALS " + deals);
	}
}
