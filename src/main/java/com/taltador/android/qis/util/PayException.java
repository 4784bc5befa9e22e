/*
 * A checked exception adding nothing to Exception; each constructor passes its message and cause,
 * where given, to the matching superclass constructor.
 */
package com.taltador.android.qis.util;

public class PayException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public PayException() {
	}

	public PayException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PayException(String detailMessage) {
		super(detailMessage);
	}

	public PayException(Throwable throwable) {
		super(throwable);
	}

}
