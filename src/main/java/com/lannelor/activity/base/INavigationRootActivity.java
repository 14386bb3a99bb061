/*
 * Declares no members, so it serves purely as a type tag that other code can test with instanceof.
 */
package com.lannelor.activity.base;

public interface INavigationRootActivity {
}
