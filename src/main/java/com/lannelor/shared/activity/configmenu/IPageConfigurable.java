/*
 * Default behaviour for pages with a config menu: no items, a no-op dismiss, and bottom sheet
 * menus unless impactBuild is set.
 */
package com.lannelor.shared.activity.configmenu;

import com.lannelor.activity.base.IFeedbackProvider;
import com.lannelor.shared.persistent.Config;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public interface IPageConfigurable extends IFeedbackProvider {

	default List<PageConfigContext> configItemsList() {
		return new ArrayList<>();
	}

	default void dismissPageConfigurationDialog() {
	}

	/**
	 * True if feedback is allowed, the item list passes S.isNotNull, or extended logging is on.
	 */
	default boolean configItemsPresent() {
		return allowFeedback() || S.isNotNull(configItemsList())
				|| Config.INSTANCE.extendedLog();
	}

	default boolean supportsBottomSheetConfigMenu() {
		return !AllowedFeatures.impactBuild();
	}

}
