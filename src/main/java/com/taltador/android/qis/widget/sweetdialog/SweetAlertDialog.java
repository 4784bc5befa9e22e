/*
 * Fields hold the texts, the cancel flag and both listeners; each text or flag setter stores its
 * value and calls refresh(), which copies texts and visibility onto the views once onCreate has
 * found them. So these setters may run before or after show(), and onCreate applies whatever was
 * set earlier.
 */
package com.taltador.android.qis.widget.sweetdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltador.android.qis.R;

/**
 * The app's alert: a title, a message, a confirm button and an optional cancel button, set up by
 * chained setters. A button press closes the dialog and then calls its listener, if any.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

	/**
	 * Told when a button of the dialog is pressed.
	 */
	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	private String titleText;
	private String contentText;
	/**
	 * Used for the buttons unless setCancelText or setConfirmText replace them.
	 */
	private String cancelText = "Cancel";
	private String confirmText = "OK";
	private boolean showCancel;
	private OnSweetClickListener confirmClickListener;
	private OnSweetClickListener cancelClickListener;

	private TextView titleView;
	private TextView contentView;
	private Button confirmButton;
	private Button cancelButton;

	public SweetAlertDialog(Context context) {
		super(context, R.style.sweet_dialog);
		// Back closes the dialog through cancel(), which does not go through onClick, so no
		// listener runs then; touches outside do not close it.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sweet_dialog);
		titleView = (TextView) findViewById(R.id.title_text);
		contentView = (TextView) findViewById(R.id.content_text);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		refresh();
	}

	private void refresh() {
		// The views are null until onCreate runs; the fields keep the values meanwhile and
		// onCreate's own refresh() applies them.
		if (titleView == null) {
			return;
		}
		titleView.setText(titleText);
		// Only null hides the title; an empty string keeps an empty view visible.
		titleView.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
		contentView.setText(contentText);
		contentView.setVisibility(contentText == null ? View.GONE : View.VISIBLE);
		confirmButton.setText(confirmText);
		cancelButton.setText(cancelText);
		cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
	}

	public SweetAlertDialog setTitleText(String text) {
		titleText = text;
		refresh();
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		contentText = text;
		refresh();
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean isShow) {
		showCancel = isShow;
		refresh();
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		cancelText = text;
		refresh();
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		confirmText = text;
		refresh();
		return this;
	}

	/**
	 * Listeners are read only at click time, so no refresh() is needed here.
	 */
	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		confirmClickListener = listener;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		cancelClickListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// The dialog is already dismissed when a listener runs, and a press with no listener still
		// closes it.
		dismiss();
		if (v.getId() == R.id.confirm_button) {
			if (confirmClickListener != null) {
				confirmClickListener.onClick(this);
			}
		} else if (v.getId() == R.id.cancel_button) {
			if (cancelClickListener != null) {
				cancelClickListener.onClick(this);
			}
		}
	}
}
