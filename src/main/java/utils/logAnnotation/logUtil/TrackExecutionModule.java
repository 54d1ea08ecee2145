/*
 * Wires execution tracking into Guice: any method carrying TrackExecution, on any object Guice
 * builds, is intercepted.
 */
package utils.logAnnotation.logUtil;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

/**
 * Runs TrackExecutionInterceptor around every TrackExecution method of Guice-made objects.
 */
public class TrackExecutionModule extends AbstractModule {

    @Override
    protected void configure() {
        // The memory service comes as a provider, resolved only once the injector is built.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(TrackExecution.class),
                new TrackExecutionInterceptor(getProvider(ExecutionLogMemoryService.class)));
    }
}
