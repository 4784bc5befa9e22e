package com.taltador.android.qis.facebook;

/**
 * The outcome of a Facebook share.
 */
public interface ShareStateListener {

	void onShareSuccess();

	void onShareError(String msg);

	void onShareCancel();
}
