/*
 * Runs each JUnit test method wrapped in aopalliance MethodInterceptors chosen by the annotations
 * on that method. Interceptors are kept in one static map keyed by annotation type and shared by
 * all runner instances. A subclass can register them up front, and otherwise they are built lazily
 * from the class that an annotation's IMPLEMENTED_BY member returns. runChild attaches the shared
 * listener on the first test, so interceptors that are Closeable get closed when the run finishes.
 * Subclasses decide through convertIfPossible which thrown errors count as failed assumptions
 * instead of failures.
 */
package org.braronex.test.junit;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.internal.AssumptionViolatedException;
import org.junit.internal.runners.model.EachTestNotifier;
import org.junit.runner.Description;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JunitRunner extends BlockJUnit4ClassRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(JunitRunner.class);
    private static final JunitRunListener LISTENER = new JunitRunListener();
    private static final AtomicBoolean LISTENER_ADDED = new AtomicBoolean(false);


    public JunitRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }

    /**
     * Converts a throwable raised by a test into an assumption failure, if it represents one.
     *
     * @param throwable the throwable raised while evaluating the test
     * @return the converted assumption failure, or null if the throwable is a real failure
     */
    public abstract AssumptionViolatedException convertIfPossible(Throwable throwable);

    /**
     * The double check adds the shared listener to a notifier only once per class load, across
     * runner instances and threads. Notifiers seen later never receive it. The run has already
     * started by then, so the listener is told of the start here, and waits for Logback.
     */
    private void addListener(RunNotifier notifier) {
        if (!LISTENER_ADDED.get()) {
            synchronized (LISTENER_ADDED) {
                if (!LISTENER_ADDED.get()) {
                    notifier.addListener(LISTENER);
                    try {
                        LISTENER.testRunStarted(getDescription());
                    } catch (Exception e) {
                        LOGGER.warn("Run listener failed at the start of the run", e);
                    }
                    LISTENER_ADDED.set(true);
                }
            }
        }
    }
    protected void registerAnnotationHandler(
            Class<? extends Annotation> annotation,
            MethodInterceptor methodInterceptor) {
        // The first interceptor stored for an annotation type wins, yet a Closeable one is handed
        // to the listener even when the map already held an entry, so it still gets closed.
        INTERCEPTORS.putIfAbsent(annotation, methodInterceptor);
        if (Closeable.class.isAssignableFrom(methodInterceptor.getClass())) {
            LISTENER.manageClosable((Closeable)methodInterceptor);
        }
    }
    private MethodInterceptor getOrBuildInterceptor(Class<? extends Annotation> annotationType, Class<MethodInterceptor> interceptorClass) {
        // A null class, or a class buildInterceptor rejects, leaves the map unchanged, so the
        // final lookup returns whatever is there, possibly null.
        MethodInterceptor interceptor = INTERCEPTORS.get(annotationType);
        if (interceptor == null && interceptorClass != null) {
            MethodInterceptor built = buildInterceptor(interceptorClass);
            if (built != null) {
                registerAnnotationHandler(annotationType, built);
            }
        }
        // The map is read again, not the built instance returned, so if another thread registered
        // first its interceptor is used.
        return INTERCEPTORS.get(annotationType);
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        Description description = describeChild(method);
        addListener(notifier);
        if (isIgnored(method)) {
            notifier.fireTestIgnored(description);
        } else {
            runAopLeaf(method, description, notifier);
        }
    }
    protected final void runAopLeaf(FrameworkMethod method, Description description, RunNotifier notifier) {
        EachTestNotifier eachNotifier= new EachTestNotifier(notifier, description);
        // The start is fired before the statement is built, which keeps the finally block's finish
        // event paired with it.
        eachNotifier.fireTestStarted();
        Statement statement = methodBlock(method);
        // Each interceptor wraps the statement built so far, so the last annotation in
        // getAnnotations order becomes the outermost. With annotations A then B, B runs first, and
        // its proceed runs A, whose proceed runs the test.
        for (Annotation annotation : method.getAnnotations() ) {
            MethodInterceptor interceptor = INTERCEPTORS.get(annotation.annotationType());
            if (interceptor == null) {
                try {
                    // The annotation's IMPLEMENTED_BY member is called reflectively, and its
                    // result is cast without a check to the interceptor class.
                    Object implementor = annotation.getClass().getMethod("IMPLEMENTED_BY").invoke(annotation);
                    interceptor = getOrBuildInterceptor(annotation.annotationType(), (Class<MethodInterceptor>) implementor);
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    LOGGER.debug("Annotation does not have a IMPLEMENTED_BY field of type String with the name of a Class extending MethodInterceptor. In Annotation: " + annotation);
                }
            }
            if (interceptor != null) {
                statement = apply(interceptor, statement, method, null);
            }
        }

        try {
            statement.evaluate();
        } catch (AssumptionViolatedException e) {
            eachNotifier.addFailedAssumption(e);
        } catch (Throwable e) {
            // The subclass gets a chance to turn the error into a failed assumption. A null result
            // reports it as an ordinary failure.
            AssumptionViolatedException assumptionException = convertIfPossible(e);
            if (null != assumptionException) {
                eachNotifier.addFailedAssumption(assumptionException);
            } else {
                eachNotifier.addFailure(e);
            }
        } finally {
            eachNotifier.fireTestFinished();
        }
    }
    private static final ConcurrentMap<Class<? extends Annotation>, MethodInterceptor> INTERCEPTORS = new ConcurrentHashMap<>();
    private static final String ERROR_MSG = "Test interceptor aop class appears to be incorrectly implemented, should have one public zero argument constructor";


    public <T extends MethodInterceptor> T buildInterceptor(Class<T> interceptorClass) {
        if (interceptorClass == null) {
            return null;
        }
        // getConstructors lists public constructors only, so the class must have exactly one, and
        // it must take no arguments. A class with both a public no-argument and a public String
        // constructor is rejected.
        if (interceptorClass.getConstructors().length == 1 && interceptorClass.getConstructors()[0].getParameterTypes().length == 0) {
            try {
                return (T) interceptorClass.getConstructors()[0].newInstance();
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | SecurityException e) {
                LOGGER.warn(ERROR_MSG, e);
                return null;
            }
        } else {
            LOGGER.warn(ERROR_MSG);
            return null;
        }
    }

    /**
     * The interceptor gets a MethodInvocation in place of a real method call. If it never calls
     * proceed, the wrapped statement, and with it the test, does not run.
     */
    private Statement apply(final MethodInterceptor interceptor, final Statement base, final FrameworkMethod method, final Object target) {
        return new Statement() {

            @Override
            public void evaluate() throws Throwable {
                interceptor.invoke(new MethodInvocation() {

                    @Override
                    public Object proceed() throws Throwable {
                        // Evaluating the inner statement runs the rest of the chain. An exception
                        // from it passes back through the interceptor.
                        base.evaluate();
                        return null;
                    }

                    @Override
                    public Object getThis() {
                        // runAopLeaf passes null for target, so interceptors see no test instance
                        // here.
                        return target;
                    }

                    @Override
                    public AccessibleObject getStaticPart() {
                        return null;
                    }

                    @Override
                    public Object[] getArguments() {
                        // Test methods take no parameters, so interceptors always see an empty
                        // argument array.
                        return new Object[0];
                    }

                    @Override
                    public Method getMethod() {
                        return method.getMethod();
                    }

                });
            }
        };
    }
}
