package com.taltador.android.qis;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads the whole org.apache.http package from httpclient 4.5 rather than the few old classes in
 * the platform jar, so that the app's HTTP calls work in tests; the backend replacement stays
 * outside the sandbox, one server for the whole run.
 */
public class QisTestRunner extends RobolectricTestRunner {

	public QisTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("com.taltador.stub.")
				.doNotAcquireClass("org.apache.http.client.HttpClient")
				.build();
	}
}
