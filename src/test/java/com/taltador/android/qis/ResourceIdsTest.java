/*
 * Checks that each named resource the app's Resources can resolve has the integer its R class
 * holds. It walks R's nested classes by reflection and looks up each field name with the nested
 * class's simple name as the resource type. It then compares the ids and counts the matches.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Every resource that res defines has the id that the code's R holds.
 */
public class ResourceIdsTest extends QisTest {

	@Test
	public void definedResourcesKeepTheIdsOfR() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Resources res = ctx.getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds int arrays and index constants rather than resource ids, so its
			// fields can't be looked up or read with getInt.
			if (type.getSimpleName().equals("styleable"))
				continue;
			for (Field f : type.getFields()) {
				int compiled = res.getIdentifier(f.getName(), type.getSimpleName(), ctx.getPackageName());
				// getIdentifier gives 0 when no resource has that name and type; such fields are
				// passed over rather than failed.
				if (compiled != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), compiled);
					found++;
				}
			}
		}
		// Without this floor, a run in which no lookup resolves would pass with nothing compared.
		assertTrue("resources found: " + found, found > 100);
	}
}
