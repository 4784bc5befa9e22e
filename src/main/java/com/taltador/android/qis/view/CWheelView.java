package com.taltador.android.qis.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A month and year picker in a dialog, for a card's expiry date. "Set" hands the listener the
 * choice as "M/YYYY" (the month not zero-padded); "Cancel" or backing out calls cancelSet().
 */
public class CWheelView {

	/**
	 * Told of the picked date or of the cancel.
	 */
	public interface onSetTimeListener {
		void set(String time);

		void cancelSet();
	}

	/** Years offered, from the current one on. */
	private static final int YEARS = 20;

	private final Context context;
	private onSetTimeListener listener;
	private AlertDialog dialog;
	private NumberPicker monthPicker;
	private NumberPicker yearPicker;

	private CWheelView(Context context) {
		this.context = context;
	}

	/**
	 * A picker whose dialog opens over the given (activity) context.
	 */
	public static CWheelView getInstent(Context context) {
		return new CWheelView(context);
	}

	public void setOnSetTimeListener(onSetTimeListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the dialog on the current month and year.
	 */
	public void showDialog() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		monthPicker = new NumberPicker(context);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(cal.get(Calendar.MONTH) + 1);
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		yearPicker = new NumberPicker(context);
		yearPicker.setMinValue(year);
		yearPicker.setMaxValue(year + YEARS);
		yearPicker.setValue(year);
		yearPicker.setWrapSelectorWheel(false);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		layout.addView(monthPicker);
		layout.addView(yearPicker);

		dialog = new AlertDialog.Builder(context).setTitle("Expiration Date").setView(layout)
				.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) {
							listener.set(monthPicker.getValue() + "/" + yearPicker.getValue());
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) {
							listener.cancelSet();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (listener != null) {
							listener.cancelSet();
						}
					}
				}).create();
		dialog.show();
	}
}
