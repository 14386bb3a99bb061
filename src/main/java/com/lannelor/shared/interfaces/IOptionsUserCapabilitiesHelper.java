/*
 * Declares one request that takes no arguments and returns nothing, so its outcome shows only
 * through side effects.
 */
package com.lannelor.shared.interfaces;

public interface IOptionsUserCapabilitiesHelper {

    void requestOptionsPermissionsWithAccountSelectionIfNeeded();

}
