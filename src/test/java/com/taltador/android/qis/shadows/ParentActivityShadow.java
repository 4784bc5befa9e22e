package com.taltador.android.qis.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The activity shadow of the app's tests: getParent answers the parent that the platform gave the
 * activity (a tab's screen is started by its TabActivity through LocalActivityManager), unless a
 * test set one.
 */
@Implements(Activity.class)
public class ParentActivityShadow extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		if (parent != null)
			return parent;
		return ReflectionHelpers.getField(real, "mParent");
	}
}
