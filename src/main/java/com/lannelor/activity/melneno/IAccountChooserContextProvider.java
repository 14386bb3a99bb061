package com.lannelor.activity.melneno;

import com.lannelor.shared.ui.component.AccountChoicerView;
import com.connection.util.BaseUtils;

import control.Control;

/**
 * A {@link IWebDrivenContextProvider} which declares the ability to handle
 * account-choicing within its view.
 */
public interface IAccountChooserContextProvider extends IWebDrivenContextProvider {
	AccountChoicerView getAccountChoicerView();

	/**
	 * @see AccountChoicerMode
	 */
	default AccountChoicerMode accountChoicerMode() {
		// The default chooses between DROPDOWN and HIDE only; LABEL must come from an override.
		return Control.instance().showAccountChooser() ? AccountChoicerMode.DROPDOWN : AccountChoicerMode.HIDE;
	}

	/**
	 * @return true if the account chooser container should be visible: the
	 * chooser is not hidden or the watermark is shown.
	 * @see #accountChoicerMode()
	 */
	default boolean accountChoicerContainerVisible() {
		// The container must stay visible for the watermark even when the chooser itself is
		// hidden.
		return accountChoicerMode() != AccountChoicerMode.HIDE || showWaterMark();
	}

	default boolean showWaterMark(){
		// The watermark shows whenever Control supplies a non-null value.
		return BaseUtils.isNotNull(Control.instance().waterMark());
	}

	/**
	 * Shows or hides the account chooser in the GUI.
	 *
	 * @param showAccountChooserInGUI true to show the account chooser
	 */
	void showAccountChooserInGUI(final boolean showAccountChooserInGUI);

	/**
	 * @see #accountChoicerMode()
	 */
	enum AccountChoicerMode {
		HIDE,
		LABEL,
		DROPDOWN
	}
}
