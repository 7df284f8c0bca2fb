package com.eldador.tracker;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all 15 carries 15 org.apache.http classes (e.g. conn.ssl.SSLSocketFactory, 4.0-era API) that the
 * sandbox prefers over httpclient 4.5.14's; 4.5.14's DefaultHttpClient then fails on https with
 * IncompatibleClassChangeError (SSLSocketFactory does not implement SchemeSocketFactory).
 * This runner makes the sandbox take every org.apache.http class from the test class path instead
 * (httpclient must come before android-all there: see pom.xml).
 */
public class LegacyHttpClientRunner extends RobolectricTestRunner {
    public LegacyHttpClientRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // packagesToNotAcquire is not part of InstrumentationConfiguration.equals(), so without a
                // class entry too the default runner's cached sandbox would be reused
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
