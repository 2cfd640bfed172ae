/*
 * Adapts the shared JunitRunner for the example tests. The constructor installs the Skip handler,
 * and convertIfPossible decides which thrown exceptions are reported as assumption failures rather
 * than errors.
 */
package org.braronex.example;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.braronex.test.junit.JunitRunner;
import org.junit.AssumptionViolatedException;
import org.junit.runners.model.InitializationError;

/**
 * Skips the body of tests marked {@link Skip}, and reports UnsupportedOperationException as a
 * failed assumption.
 */
public class ExampleRunner extends JunitRunner {
    /**
     * Runtime retention is required so the annotation can still be found on the test method by
     * reflection while the tests run.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Skip {
    }

    public ExampleRunner(Class<?> klass) throws InitializationError {
        super(klass);
        // The handler returns null without calling proceed, so the test body never runs. Only the
        // method name is printed.
        registerAnnotationHandler(Skip.class, invocation -> {
            System.out.println("skipping " + invocation.getMethod().getName());
            return null;
        });
    }

    @Override
    public AssumptionViolatedException convertIfPossible(Throwable throwable) {
        if (throwable instanceof UnsupportedOperationException) {
            return new AssumptionViolatedException("not supported here", throwable);
        }
        // Null means no conversion, so an AssertionError, for example, stays an ordinary failure.
        return null;
    }
}
