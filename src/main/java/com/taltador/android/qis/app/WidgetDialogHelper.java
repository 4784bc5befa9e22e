/*
 * Builds dialogs on the activity that App reports as current. One is a plain indeterminate
 * progress dialog. The other offers an upgrade: one button opens the download address in the
 * browser, the other closes the dialog and hands control back to the caller.
 */
package com.taltador.android.qis.app;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.taltador.android.qis.R;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog.OnSweetClickListener;

/**
 * Dialogs shown on the current activity.
 */
public class WidgetDialogHelper {

	public static Dialog showProgressDialog(String title, String message, boolean cancelable) {
		// Needs an activity in front. The true argument makes the progress indeterminate.
		return ProgressDialog.show(App.getCurrentActivity(), title, message, true, cancelable);
	}

	/**
	 * Offers an optional upgrade: the upgrade button opens url in the browser, the other button
	 * closes the dialog and calls laterListener.
	 */
	public static SweetAlertDialog showAbortUpgradeDialog(String message, final String url,
			final OnSweetClickListener laterListener) {
		// The cancel slot holds the upgrade button and the confirm slot holds Later, so the two
		// listeners below are paired by slot, not by label.
		SweetAlertDialog dialog = App.buildSweetDialog()
				.setTitleText(App.getAppContext().getString(R.string.alertUpgrade))
				.setContentText(message)
				.setCancelText(App.getAppContext().getString(R.string.btnUpgrade))
				.setConfirmText("Later")
				.showCancelButton(true)
				.setCancelClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
						BaseNavigator.goToWebsitByOutApp(url);
					}
				})
				.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// The dialog is dismissed first, so laterListener receives it already
						// closed.
						sweetAlertDialog.dismiss();
						if (laterListener != null) {
							laterListener.onClick(sweetAlertDialog);
						}
					}
				});
		dialog.show();
		return dialog;
	}
}
