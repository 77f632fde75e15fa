/*
 * Gives each test method Robolectric's usual class-loader setup, changed only so that
 * tuba.tools.shell.Exec comes from the ordinary class loader rather than a sandbox's own
 * instrumenting one.
 */
package tuba.tools.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host here, with the app's JNI class kept out of its sandboxes: a native
 * library loads once per JVM class loader, so every sandbox shares the one Exec.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starting from the default config keeps every other instrumentation rule as it is.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("tuba.tools.shell.Exec")
                .build();
    }
}
