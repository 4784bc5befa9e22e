package com.taltador.android.qis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.utils.ProfileVersion;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.utils.restful.HttpAssistant;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.stub.Backend;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: the backend replacement runs in-process on the port that
 * res/raw/config names, and background replies are waited for on the main looper.
 */
@RunWith(QisTestRunner.class)
public abstract class QisTest {

	private static FileChannel portLock;

	/** Test runs on one machine take turns, since the backend's port is fixed. */
	@BeforeClass
	public static void startBackend() throws IOException {
		if (portLock == null) {
			portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "qis-18089.lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			portLock.lock();
		}
		Backend.start(18089);
	}

	/**
	 * Each test starts on a fresh phone: the host signs the package, as a device does, and the
	 * app's static state (session, unread counts, location listening) is as at a first start, after
 * the day's version check.
	 */
	@Before
	public void freshPhone() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c") };
		SessionManager.getInstance(ctx).clear(ctx);
		NotifyHelper.COUPON_COUNT = 0;
		NotifyHelper.BULLETION_COUNT = 0;
		GpsService.getInstance().stopGetLocation();
		// the daily version check and user reload have run today
		ProfileVersion pv = ProfileVersion.getInstance(ctx);
		pv.setLatestUpdateTime(System.currentTimeMillis());
		pv.setLatestUpdateUserTime(System.currentTimeMillis());
		pv.save();
	}

	/** Replies still on their way are delivered before the next test starts. */
	@After
	public void deliverPendingReplies() throws Exception {
		TaskFactory.getExecutor().submit(new Runnable() {
			public void run() {
			}
		}).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points the app at a port where nothing listens, so its calls fail as without a network. */
	public static void serverDown() {
		HttpAssistant.setServerURL("http://127.0.0.1:1/qis");
	}

	/** Points the app at the backend again, as its settings give it. */
	public static void serverUp() {
		HttpAssistant.setServerURL(ServerConfig.CLIENT_DEFAULT_URL);
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call()))
					return;
				if (System.currentTimeMillis() > end)
					Assert.fail("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts an activity as the platform does: created, started, resumed and visible. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** The activity that the given one started last, or null. */
	public static Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the home tile of the menu module, as a user does. */
	public static void tapTile(DesktopActivity home, String module) {
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (module.equals(String.valueOf(tile.getContentDescription()))) {
				tile.performClick();
				return;
			}
		}
		throw new AssertionError("no tile " + module);
	}

	public static String text(Activity a, int id) {
		View v = a.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** The list shown by the view with this id (the inner list of a pull-to-refresh list). */
	public static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The row view that the list's adapter makes for the entry at position (headers aside). */
	public static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position + lv.getHeaderViewsCount(), null, lv);
	}

	public static View row(Activity a, int listId, int position) {
		return row(list(a, listId), position);
	}

	/** The number of entries in the list, headers and footers aside. */
	public static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	public static int rows(Activity a, int listId) {
		return rows(list(a, listId));
	}

	/** For waitFor: the view shows this text. */
	public static Callable<Boolean> textIs(final Activity a, final int id, final String value) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(a, id));
			}
		};
	}
}
