package com.cyvetro.wowweewebrtc;

import com.cyvetro.wowweewebrtc.rovioserver.RovioServerConfig;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test and of the launcher. Android 15's own org.apache.http classes are left
 * out of the sandbox so that HttpClient 4.5's are used.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }

    /**
     * Points the app at the stand-in server given by the system property rovio.server
     * (for example http://127.0.0.1:8080/), and returns that base URL.
     */
    public static String useStandInServer() {
        String base = System.getProperty("rovio.server");
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("start stubs/server and pass -Drovio.server=http://127.0.0.1:PORT/");
        }
        RovioServerConfig.ROVIO_SERVER_URL = base;
        RovioServerConfig.ROVIO_PUBLIC_SERVER = base;
        return base;
    }
}
