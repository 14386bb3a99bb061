/*
 * Lets callers ask a navigation drawer to rebuild its menu items through one method.
 */
package com.lannelor.activity.base;

public interface INavigationDrawer {
    void refreshMenuItems();
}
