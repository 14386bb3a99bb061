/*
 * Binds a hotkey string to an ActivityRunnable, along with a forced flag and an optional
 * description. Run passes the activity to the task and stops any Exception from reaching its
 * caller.
 */
package com.lannelor.activity.base;

import android.app.Activity;

import com.lannelor.activity.base.PrivateHotKeyManager.ActivityRunnable;

import utils.S;

public class PrivateKey {

  public final String m_key;
  public final ActivityRunnable m_task;
  public final boolean m_forced;
  /**
   * The only non-final field; nothing in this class changes it after construction.
   */
  public String m_description;

  /**
   * The shorter constructors fill in defaults: forced is false and description is null unless
   * given, so new PrivateKey("x", task) yields forced false and no description.
   */
  public PrivateKey(String key, ActivityRunnable task) {
    this( key, task, null);
  }

  public PrivateKey(String key, ActivityRunnable task, String description) {
    this(key, false, task, description);
  }

  public PrivateKey(String key, boolean forced, ActivityRunnable task) {
    this( key, forced, task, null);
  }

  public PrivateKey(String key, boolean forced, ActivityRunnable task, String description) {
    m_key = key;
    m_task = task;
    m_forced = forced;
    m_description = description;
  }

  public void run(Activity activity) {
    S.log("Private key:" + m_key + " is invoked", true);
    try {
      m_task.run( activity);
    } catch (Exception e) {
      S.err( "Error executing private hotkey '" + m_key +"': " + e, e);
    }
  }

  @Override
  public String toString() {
    return key();
  }

  public String description() {
    return m_description;
  }

  public boolean forced() {
    return m_forced;
  }
  
  public String key() {
    return m_key;
  }
}
