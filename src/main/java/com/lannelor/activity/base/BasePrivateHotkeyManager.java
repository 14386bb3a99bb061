package com.lannelor.activity.base;

import android.app.Activity;

/**
 * To be provided on a per app basis
 */
public abstract class BasePrivateHotkeyManager {
  /**
   * Stays null until init is called. Callers of instance() must handle null.
   */
  public static BasePrivateHotkeyManager INSTANCE = null;

  public static BasePrivateHotkeyManager instance() {
    return INSTANCE;
  }

  /**
   * Although this is an instance method, it replaces the shared static instance for everyone.
   */
  public void init(final BasePrivateHotkeyManager hotkeyMgr) {
    INSTANCE = hotkeyMgr;
  }

  // Called when a key is released
  public abstract void keyReleased(final char c, final Activity a);

}
