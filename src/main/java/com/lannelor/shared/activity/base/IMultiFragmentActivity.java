/*
 * Lets code ask an activity holding several fragments to pop its fragment back stack.
 */
package com.lannelor.shared.activity.base;

public interface IMultiFragmentActivity {
	void popBackStack();
}
