package com.taltador.android.qis.viewflow;

/**
 * A TitleProvider has to implemented if the TitleFlowIndicator is used to display titles 
 * within a ViewFlow context. 
 */
public interface TitleProvider {
	/**
	 * The ViewFlow scrolled to the view at the given position. In response, the
	 * indicator view should display the proper title.
	 * @return the title of the view at the position
	 */
	String getTitle(int position);
}
