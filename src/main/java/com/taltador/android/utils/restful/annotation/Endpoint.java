/*
 * Runtime annotation giving a service method its HTTP method, GET by default, and the uri template
 * RESTfulClient fills.
 */
package com.taltador.android.utils.restful.annotation;

import com.taltador.android.utils.restful.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Endpoint {
	HttpMethod method() default HttpMethod.GET;

	String uri();
}
