/*
 * Exposes a privacy mode flag through an overloaded getter and setter.
 */
package com.lannelor.shared.ui.component;

public interface IPrivacyModeHolder {

	public boolean privacyMode();

	public void privacyMode(boolean b);

}
