package com.taltador.android.qis.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's TabHost run as it is, so that a tab whose content is an Intent starts that
 * screen.
 */
@Implements(TabHost.class)
public class PassTabHostShadow extends ShadowViewGroup {
}
