package com.taltador.android.qis.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page flow of the introduction: a viewflow.ViewFlow that also tells a listener when the user
 * swipes on past the last page.
 */
public class ViewFlow extends com.taltador.android.qis.viewflow.ViewFlow {

	/**
	 * Told when a swipe past the last page is released.
	 */
	public interface SwitchCompleteListener {
		void onSwitchCompleted();
	}

	private SwitchCompleteListener switchCompleteListener;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSwitchCompleteListener(SwitchCompleteListener listener) {
		switchCompleteListener = listener;
	}

	@Override
	protected void onSwipePastEnd() {
		if (switchCompleteListener != null) {
			switchCompleteListener.onSwitchCompleted();
		}
	}
}
