package com.taltador.android.qis.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Lets the platform's ActivityGroup run as it is, so that it starts and keeps its child screens.
 */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class PassActivityGroupShadow extends ParentActivityShadow {
}
