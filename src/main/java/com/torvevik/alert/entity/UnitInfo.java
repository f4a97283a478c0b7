/*
 * A selectable unit with both name and id held as strings, starting empty and unselected.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class UnitInfo implements Serializable {

	public UnitInfo() {
		unitName = "";
		unitId = "";
		selected = false;
	}

	public String unitName, unitId;
	public boolean selected;

	
}
