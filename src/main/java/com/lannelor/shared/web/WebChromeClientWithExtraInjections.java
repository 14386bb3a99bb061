/*
 * Web chrome client that injects the extended JavaScript function list instead of the main one.
 */
package com.lannelor.shared.web;

import java.util.List;

public class WebChromeClientWithExtraInjections extends WebChromeClientWithInjections {

	public WebChromeClientWithExtraInjections(IGen2WebappProcessor processor) {
		super(processor);
	} 

	@Override
	public List injectionsList() {
		return JSInjector.extendedCommFuncsList();
	}
}
