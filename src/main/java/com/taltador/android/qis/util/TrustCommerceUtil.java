/*
 * Declares an empty public class with no members.
 */
package com.taltador.android.qis.util;

public class TrustCommerceUtil {
	
}
