package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;

/**
 * The "nearby" tab of the store locator: the stores near the phone's position.
 */
public class qisStoreListNearbyAct extends qisStoreListAllAct {

	@Override
	protected String getType() {
		return "nearby";
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, qisStoreListNearbyAct.class);
	}
}
