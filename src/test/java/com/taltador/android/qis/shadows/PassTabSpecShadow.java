package com.taltador.android.qis.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets the platform's TabSpec run as it is (its indicator and content strategies).
 */
@Implements(TabHost.TabSpec.class)
public class PassTabSpecShadow {
}
