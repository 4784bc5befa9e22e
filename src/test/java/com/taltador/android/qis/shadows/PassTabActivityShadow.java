package com.taltador.android.qis.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Lets the platform's TabActivity run as it is: its TabHost comes from the layout and starts each
 * tab's screen.
 */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class PassTabActivityShadow extends PassActivityGroupShadow {
}
