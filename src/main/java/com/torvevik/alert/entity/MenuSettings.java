/*
 * Which menu items to show, namely refresh, settings, view, grid, axis scale, lead selection and
 * caliper, all hidden by default. The fixed serialVersionUID keeps stored copies readable while
 * the fields stay compatible.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class MenuSettings implements Serializable {

	private static final long serialVersionUID = -1566184083103424808L;

	public boolean showRefresh;
	public boolean showSetting;
	public boolean showView;
	public boolean showGrid;

	public boolean showXYScale;
	public boolean showLeadSeletion;
	public boolean showCaliper;

	public MenuSettings() {
		showRefresh = false;
		showSetting = false;
		showView = false;
		showGrid = false;
		showXYScale = false;
		showLeadSeletion = false;
		showCaliper = false;
	}
	
	
}
