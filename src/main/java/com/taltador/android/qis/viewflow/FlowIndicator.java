package com.taltador.android.qis.viewflow;

/**
 * A ViewFlow indicator should be used in conjunction with the ViewFlow 
 * view. This is only a public interface. To integrate the indicator in your 
 * layout, use for example the TitleFlowIndicator, CircleFlowIndicator or roll your own.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener{
	/**
	 * Set the current ViewFlow. This method is called by the ViewFlow when the
	 * Indicator is attached to it.
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * The scroll state of the ViewFlow changed. The current offsets are handed
	 * over for immediate reaction.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);
}
