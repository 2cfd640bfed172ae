package org.braronex.example;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.aopalliance.intercept.MethodInterceptor;

/** Wraps the annotated test in a {@link TracingInterceptor}. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Traced {
    Class<? extends MethodInterceptor> IMPLEMENTED_BY() default TracingInterceptor.class;
}
