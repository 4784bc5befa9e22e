package com.taltador.android.qis.adapter;

import android.view.View;

/**
 * One tile of the home grid: its menu module name, label, icon, background and tap action. A
 * filler tile has an empty module and name, no icon and no action.
 */
public class DesktopAdapter {

	private String module;
	private String name;
	private int logo;
	private int bgColor;
	private View.OnClickListener listener;

	public DesktopAdapter(String module, String name, int logo, int bgColor, View.OnClickListener listener) {
		this.module = module;
		this.name = name;
		this.logo = logo;
		this.bgColor = bgColor;
		this.listener = listener;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}

	public int getLogo() {
		return logo;
	}

	public int getBgColor() {
		return bgColor;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
