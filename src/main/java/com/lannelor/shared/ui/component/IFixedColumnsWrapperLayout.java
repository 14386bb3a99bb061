/*
 * Lets a fixed-columns layout have its shadow switched on or off.
 */
package com.lannelor.shared.ui.component;

public interface IFixedColumnsWrapperLayout {

	void showShadow(boolean on);

}
