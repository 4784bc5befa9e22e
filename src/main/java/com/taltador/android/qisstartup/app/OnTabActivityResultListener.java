package com.taltador.android.qisstartup.app;

import android.content.Intent;

/**
 * A screen inside a tab host that takes the results the host receives.
 */
public interface OnTabActivityResultListener {

	void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
