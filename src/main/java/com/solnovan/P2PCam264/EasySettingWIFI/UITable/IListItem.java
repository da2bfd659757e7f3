/*
 * Contract for list rows whose clickable state can be read and toggled.
 */
package com.solnovan.P2PCam264.EasySettingWIFI.UITable;

public interface IListItem {
	boolean isClickable();
	
	void setClickable(boolean clickable);
}
