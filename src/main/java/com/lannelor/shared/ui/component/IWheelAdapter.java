/*
 * Supplies wheel items as strings by index, with count, maximum length and selection.
 */
package com.lannelor.shared.ui.component;

public interface IWheelAdapter {
	
	String getItem(int index);
	
	int getItemsCount();
	
	int getMaximumLength();
	
	public void currentItem(int index);
	
	public int currentItem();
}
