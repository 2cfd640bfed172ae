package org.braronex.logback.capture;

import java.util.concurrent.Callable;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;

/**
 * Waits until SLF4J is bound to a started Logback LoggerContext. Returns true as soon as it is,
 * and false when it is not within the time allowed.
 */
public class LogBackInitalizationWait implements Callable<Boolean> {
    private static final long WAIT_MILLIS = 5000;
    private static final long CHECK_MILLIS = 50;

    @Override
    public Boolean call() throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            ILoggerFactory factory = LoggerFactory.getILoggerFactory();
            if (factory instanceof LoggerContext && ((LoggerContext) factory).isStarted()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(CHECK_MILLIS);
        }
    }
}
