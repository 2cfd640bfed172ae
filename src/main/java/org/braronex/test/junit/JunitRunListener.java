/*
 * Lets a JUnit run do a setup probe when it starts and release shared resources when it ends. At
 * start it loads a fixed class by name, runs it as a Callable and prints a console notice if the
 * result is Boolean false. Closeables handed in through manageClosable collect in one static list
 * for all instances, and each is closed when the run finishes.
 */
package org.braronex.test.junit;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JunitRunListener extends RunListener {
    private static final List<Closeable> CLOSEABLES = new CopyOnWriteArrayList<Closeable>();
    private static final Logger LOGGER = LoggerFactory.getLogger(JunitRunListener.class);
    @Override
    public void testRunStarted(Description description) throws Exception {
        // If the class is not on the classpath, Class.forName throws and the exception leaves this
        // method.
        Class<?> clazz = Class.forName("org.braronex.logback.capture.LogBackInitalizationWait");
        if (clazz != null && Callable.class.isAssignableFrom(clazz)) {
            Callable<?> callable = (Callable<?>) clazz.newInstance();
            Object returned = callable.call();
            if (Boolean.class.isAssignableFrom(returned.getClass()) && !(boolean) returned) {
                System.out.println("Logback did not successfull initial in time for tests.");
            }
        }
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        // Only an IOException from close is caught and logged, so any other exception stops the
        // loop and leaves later closeables open.
        for (Closeable closable : CLOSEABLES) {
            try {
                closable.close();
            } catch (IOException ioe) {
                LOGGER.warn("Could not close closable MethodInterceptor "+closable+" of class "+closable.getClass().getName());
            }
        }
    }
    public void manageClosable(Closeable closable) {
        // Nothing is ever removed, and the same object added twice is closed twice.
        CLOSEABLES.add(closable);
    }
}
