package org.braronex.example;

import java.io.Closeable;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/** Prints around each traced test, and when it is closed at the end of the run. */
public class TracingInterceptor implements MethodInterceptor, Closeable {
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        System.out.println("before " + invocation.getMethod().getName());
        try {
            return invocation.proceed();
        } finally {
            System.out.println("after " + invocation.getMethod().getName());
        }
    }

    @Override
    public void close() {
        System.out.println("tracing interceptor closed");
    }
}
