/*
 * Starts a flow from a FragmentActivity given a URL string, returning nothing.
 */
package com.lannelor.shared.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface IIADisclosureHelper {

    void startActivity(FragmentActivity context, String url);
}
