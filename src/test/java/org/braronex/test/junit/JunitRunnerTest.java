/*
 * Exercises JunitRunner end to end with nested fixture classes. One listener on the shared
 * JUnitCore turns every notification into a string in EVENTS, and each test compares that list
 * with the order it expects. Interceptors and test bodies write to the same list, so their
 * construction, calls and bodies interleave with the notifications. Close calls go to CLOSED
 * instead. The BeforeClass run must come first so it sees Logback stopped, and its captured output
 * is checked later.
 */
package org.braronex.test.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Assume;
import org.junit.AssumptionViolatedException;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runners.model.InitializationError;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;

/**
 * Runs small test classes through a JunitRunner subclass with one JUnitCore, as Surefire uses one
 * notifier. The runner's maps are static, so each test has its own annotation types.
 */
public class JunitRunnerTest {
    /**
     * Static because the runner builds the interceptors and fixture instances, which have no
     * reference to this test instance. run clears it before each use.
     */
    private static final List<String> EVENTS = new ArrayList<>();
    /**
     * Close calls are kept out of EVENTS, so the closes test expects only its start and finish
     * notifications there.
     */
    private static final List<String> CLOSED = new ArrayList<>();
    private static final JUnitCore CORE = new JUnitCore();
    /**
     * Standard output of the first runner run, checked by waitsForLogbackBeforeTheFirstTest.
     */
    private static String firstRunOutput;

    static {
        // Each event is recorded as its kind and method name. For example, a failing test yields
        // "start fails", "fail fails" and "finish fails".
        CORE.addListener(new RunListener() {
            @Override
            public void testStarted(Description description) {
                EVENTS.add("start " + description.getMethodName());
            }

            @Override
            public void testFinished(Description description) {
                EVENTS.add("finish " + description.getMethodName());
            }

            @Override
            public void testFailure(Failure failure) {
                EVENTS.add("fail " + failure.getDescription().getMethodName());
            }

            @Override
            public void testAssumptionFailure(Failure failure) {
                EVENTS.add("assume " + failure.getDescription().getMethodName());
            }

            @Override
            public void testIgnored(Description description) {
                EVENTS.add("ignore " + description.getMethodName());
            }
        });
    }

    /**
     * Returns the live EVENTS list, not a copy, so a result is only valid until the next run
     * clears it.
     */
    private static List<String> run(Request request) {
        EVENTS.clear();
        CLOSED.clear();
        CORE.run(request);
        return EVENTS;
    }

    /**
     * The runner's listener joins at the JVM's first runner test, so this run, with Logback
     * stopped, comes first.
     */
    @BeforeClass
    public static void runFirstWithoutLogback() {
        // The cast holds only while SLF4J is bound to Logback on the test classpath.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Stopping makes the context report not started, so the first run has to wait for Logback.
        context.stop();
        System.setOut(new PrintStream(out, true));
        try {
            run(Request.aClass(Plain.class));
        } finally {
            System.setOut(original);
            // Restarting in the finally leaves Logback running for later tests even if the run
            // throws.
            context.start();
        }
        firstRunOutput = out.toString();
    }

    /**
     * Runs one named method of Wrapped as its own request.
     */
    private static List<String> run(String method) {
        return run(Request.method(Wrapped.class, method));
    }

    public static class Runner extends JunitRunner {
        public Runner(Class<?> klass) throws InitializationError {
            super(klass);
            // Both handlers use the same annotation. registeredFirst expects only "first
            // registered", so the second registration does not replace the first. Neither handler
            // calls proceed, so the body is skipped.
            registerAnnotationHandler(Registered.class, invocation -> EVENTS.add("first registered"));
            registerAnnotationHandler(Registered.class, invocation -> EVENTS.add("second registered"));
        }

        @Override
        public AssumptionViolatedException convertIfPossible(Throwable throwable) {
            // Only IllegalStateException is converted. Any other throwable gets null and is
            // reported unchanged.
            return throwable instanceof IllegalStateException ? new AssumptionViolatedException("converted") : null;
        }
    }

    /** Records when it is built, and its class, the test method and the argument count when called. */
    public static class Recording implements MethodInterceptor {
        public Recording() {
            // Recording in the constructor lets a test count how often the runner builds each
            // interceptor.
            EVENTS.add("built " + getClass().getSimpleName());
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // A no-argument test gives entries like "Outer nested 0".
            EVENTS.add(getClass().getSimpleName() + " " + invocation.getMethod().getName() + " "
                    + invocation.getArguments().length);
            return invocation.proceed();
        }
    }

    public static class Inner extends Recording {
    }

    public static class Outer extends Recording {
    }

    /**
     * Returns without proceeding, so the body of any test it wraps is dropped. The subclasses keep
     * this behaviour.
     */
    public static class Skipping implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) {
            return null;
        }
    }

    public static class Closing extends Skipping implements Closeable {
        @Override
        public void close() {
            CLOSED.add("closing");
        }
    }

    public static class FailingClose extends Skipping implements Closeable {
        @Override
        public void close() throws IOException {
            CLOSED.add("failing");
            // Throws after recording so the test can show that a failing close still lets the next
            // interceptor close.
            throw new IOException("refused");
        }
    }

    /**
     * Two public constructors, so buildInterceptor returns null for this class.
     */
    public static class TwoConstructors extends Skipping {
        public TwoConstructors() {
        }

        public TwoConstructors(String unused) {
        }
    }

    public static class ThrowingConstructor extends Skipping {
        public ThrowingConstructor() {
            // A constructor that throws also makes buildInterceptor return null.
            throw new IllegalStateException("not built");
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface InnerBy {
        /**
         * The interceptor class comes from the IMPLEMENTED_BY default, as in Traced.
         */
        Class<? extends MethodInterceptor> IMPLEMENTED_BY() default Inner.class;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface OuterBy {
        Class<? extends MethodInterceptor> IMPLEMENTED_BY() default Outer.class;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Registered {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface CloseBy {
        Class<? extends MethodInterceptor> IMPLEMENTED_BY() default Closing.class;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface FailingCloseBy {
        Class<? extends MethodInterceptor> IMPLEMENTED_BY() default FailingClose.class;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface BadShapeBy {
        Class<? extends MethodInterceptor> IMPLEMENTED_BY() default TwoConstructors.class;
    }

    /**
     * One method for each outcome: a pass, a failure, an expected exception and an ignored test.
     */
    @RunWith(Runner.class)
    public static class Plain {
        @Test
        public void passes() {
        }

        @Test
        public void fails() {
            throw new RuntimeException("failed");
        }

        @Test(expected = IllegalArgumentException.class)
        public void expects() {
            throw new IllegalArgumentException();
        }

        @Test
        @Ignore
        public void ignored() {
            throw new RuntimeException("ran");
        }
    }

    @RunWith(Runner.class)
    public static class Outcomes {
        @Test
        public void assumes() {
            Assume.assumeTrue(false);
        }

        @Test
        public void converted() {
            throw new IllegalStateException();
        }
    }

    @RunWith(Runner.class)
    public static class Wrapped {
        /**
         * InnerBy is listed before OuterBy. The expected order puts Outer outside Inner.
         */
        @Test
        @InnerBy
        @OuterBy
        public void nested() {
            EVENTS.add("body");
        }

        @Test
        @Registered
        public void registered() {
            EVENTS.add("body");
        }

        @Test
        @BadShapeBy
        public void unwrapped() {
            EVENTS.add("body");
        }

        @Test
        @FailingCloseBy
        @CloseBy
        public void closes() {
        }
    }

    @Test
    public void reportsEachMethodAsJUnitDoes() {
        List<String> events = run(Request.aClass(Plain.class));
        // The expected 8 events are 2 for passes, 2 for expects, 3 for fails and 1 for ignored.
        // containsAll is used because the order across methods is not fixed.
        assertEquals(8, events.size());
        assertTrue(events.containsAll(Arrays.asList("start passes", "finish passes", "start expects",
                "finish expects", "start fails", "fail fails", "finish fails", "ignore ignored")));
    }

    @Test
    public void waitsForLogbackBeforeTheFirstTest() {
        // A run that starts with Logback stopped must begin by printing this notice.
        assertTrue(firstRunOutput.startsWith("Logback did not"));
    }

    @Test
    public void buildsAnnotatedInterceptorsOnceAndNestsThem() {
        // The first run builds both interceptors. The second run's list, cleared first, has no
        // "built" entries, so the interceptors are reused across runs.
        run("nested");
        assertEquals(Arrays.asList("start nested", "Outer nested 0", "Inner nested 0", "body", "finish nested"),
                run("nested"));
    }

    @Test
    public void firstRegisteredInterceptorWinsAndMaySkipTheBody() {
        assertEquals(Arrays.asList("start registered", "first registered", "finish registered"),
                run("registered"));
    }

    @Test
    public void reportsAssumptionsAndConvertedThrowables() {
        List<String> events = run(Request.aClass(Outcomes.class));
        // Each method gives start, assume and finish, 3 events apiece.
        assertEquals(6, events.size());
        assertTrue(events.containsAll(Arrays.asList("assume assumes", "assume converted")));
    }

    @Test
    public void buildsOnlyOnePublicNoArgumentConstructor() throws InitializationError {
        // Constructing the Runner directly exposes buildInterceptor without running anything.
        Runner runner = new Runner(Plain.class);
        assertTrue(runner.buildInterceptor(Skipping.class) instanceof Skipping);
        assertNull(runner.buildInterceptor(null));
        assertNull(runner.buildInterceptor(TwoConstructors.class));
        assertNull(runner.buildInterceptor(ThrowingConstructor.class));
        // With no interceptor built, the annotated body runs unwrapped.
        assertEquals(Arrays.asList("start unwrapped", "body", "finish unwrapped"), run("unwrapped"));
    }

    @Test
    public void closesCloseableInterceptorsWhenTheRunFinishes() {
        assertEquals(Arrays.asList("start closes", "finish closes"), run("closes"));
        // FailingClose's IOException does not stop Closing from being closed after it.
        assertEquals(Arrays.asList("failing", "closing"), CLOSED);
    }
}
