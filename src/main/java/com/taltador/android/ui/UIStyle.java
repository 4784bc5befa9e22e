package com.taltador.android.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Shared look of widgets.
 */
public class UIStyle {

	private static final int PRESSED_TINT = Color.argb(0x55, 0, 0, 0);

	/**
	 * Darkens an image button while it is pressed or focused, so buttons made of a single picture
	 * still show feedback. A null button is ignored.
	 */
	public static void setButtonFocusChanged(ImageButton button) {
		if (button == null)
			return;
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				tint((ImageButton) v, hasFocus);
			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tint((ImageButton) v, true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					tint((ImageButton) v, v.isFocused());
					break;
				default:
					break;
				}
				// The click itself is still handled by the button.
				return false;
			}
		});
	}

	private static void tint(ImageButton button, boolean on) {
		if (on)
			button.setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
		else
			button.clearColorFilter();
	}
}
