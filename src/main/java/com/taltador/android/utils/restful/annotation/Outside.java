package com.taltador.android.utils.restful.annotation;

import com.taltador.android.utils.restful.OutsideProxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sends a service's calls to another server: the fixed uri, or the one a proxy supplies at call
 * time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Outside {
	String uri() default "";

	Class<? extends OutsideProxy> proxy() default OutsideProxy.class;
}
