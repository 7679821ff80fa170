/*
 * A Robolectric runner whose only change is the class-loader configuration built for each test
 * method.
 */
package com.caldaza;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Keeps the stand-in server out of the sandbox, so one server serves every test of the JVM. */
public class CaldaZaTestRunner extends RobolectricTestRunner {
	public CaldaZaTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
		// Starts from the default configuration so every other setting stays; the trailing dot
		// limits the exclusion to the stubserver package and its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver.").build();
	}
}
