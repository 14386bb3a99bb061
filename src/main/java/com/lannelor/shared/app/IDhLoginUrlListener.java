/*
 * Callback through which an implementer receives a URL string.
 */
package com.lannelor.shared.app;

public interface IDhLoginUrlListener {
    void onDhAuthUrlReceived(String url);
}
