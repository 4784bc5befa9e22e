/*
 * Installs itself once as the default uncaught-exception handler through init, which must come
 * first, since the report folder and the package name both come from the Context it stores. On a
 * crash, uncaughtException writes one file with saveReport. It then hands the same exception to
 * the handler that was in place before init, or ends the process itself when there was none. Each
 * init also scans the report folder and uploads every .log file through the REST client, one
 * asynchronous request per file, deleting a file only when its upload succeeds.
 */
package com.taltador.android.app;

import android.content.Context;
import android.os.Build;

import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches exceptions that nothing else caught: writes a report (time, app version, device, the
 * stack trace) to the app's files folder and then lets the previous handler end the process. At
 * the next start, init sends the reports left behind to the report server (ClientInfoService),
 * REPORT_PARAM naming their kind, and deletes each one the server took.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getSimpleName();
	private static final String REPORT_DIR = "crash";
	private static final String REPORT_SUFFIX = ".log";

	/** The kind of report sent with each upload. */
	public static String REPORT_PARAM = "error_log";

	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	private CrashHandler() {
	}

	/**
	 * Synchronized so that two threads asking at once still get the same handler; init must still
	 * be called before it can handle anything.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps a repeated init from recording this handler as its own previous one, which would
		// make uncaughtException call itself without end.
		if (current != this) {
			previous = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		sendSavedReports();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Anything thrown while writing is caught here, so the crash still reaches the previous
		// handler below.
		try {
			File report = saveReport(thread, ex);
			Logger.e(TAG, "Crash report written to " + report, ex);
		} catch (Throwable t) {
			Logger.e(TAG, "Could not write the crash report", t);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	private File getReportDir() {
		// Under the app's private files folder, so reports survive until the next start and are
		// not cleared as cache.
		return new File(context.getFilesDir(), REPORT_DIR);
	}

	File saveReport(Thread thread, Throwable ex) throws Exception {
		File dir = getReportDir();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new java.io.IOException("Cannot create " + dir);
		Date now = new Date();
		// Milliseconds in the name keep crashes that follow each other quickly in separate files,
		// named in the form crash-yyyyMMdd-HHmmss-SSS.log.
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now);
		File file = new File(dir, "crash-" + stamp + REPORT_SUFFIX);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			out.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(now));
			out.println("package=" + context.getPackageName());
			out.println("versionName=" + SystemUtils.getAppVersionName(context));
			out.println("brand=" + Build.BRAND);
			out.println("model=" + Build.MODEL);
			out.println("sdk=" + Build.VERSION.SDK_INT);
			out.println("release=" + Build.VERSION.RELEASE);
			out.println("thread=" + (thread == null ? "" : thread.getName()));
			out.println();
			ex.printStackTrace(out);
		} finally {
			out.close();
		}
		return file;
	}

	private void sendSavedReports() {
		// Null when the folder is missing, as before the first crash, so there is nothing to send.
		File[] files = getReportDir().listFiles();
		if (files == null)
			return;
		ClientInfoService service = RESTfulClient.getInstance().getClientProxy(ClientInfoService.class);
		String version = SystemUtils.getAppVersionName(context);
		for (final File file : files) {
			// Subfolders and files without the report suffix are left alone.
			if (!file.isFile() || !file.getName().endsWith(REPORT_SUFFIX))
				continue;
			service.uploadErrorFile(context.getPackageName(), version, REPORT_PARAM, Build.MODEL, file,
					new AsyncCallback<Object>() {
						@Override
						public void success(Object result, Object id) {
							// Only a report the server accepted is removed.
							if (!file.delete())
								Logger.w(TAG, "Could not delete the sent report " + file);
						}

						@Override
						public void error(Exception e, Object id) {
							// Kept for the next start.
							Logger.w(TAG, "Crash report not sent: " + e);
						}
					});
		}
	}
}
