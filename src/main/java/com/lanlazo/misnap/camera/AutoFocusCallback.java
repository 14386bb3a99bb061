/*
 * Receives the outcome of one autofocus attempt as a success flag.
 */
package com.lanlazo.misnap.camera;

public interface AutoFocusCallback {
    void onAutoFocus(boolean success);
}
