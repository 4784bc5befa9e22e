package com.taltador.android.utils.restful;

/**
 * Marks a service interface that RESTfulClient turns into a live object.
 */
public interface RESTfulClientProxy {
}
