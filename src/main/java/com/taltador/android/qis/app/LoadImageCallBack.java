package com.taltador.android.qis.app;

import android.graphics.Bitmap;

/**
 * Receives a loaded picture, or null when there is none.
 */
public interface LoadImageCallBack {

	void action(Bitmap bitmap);
}
