/*
 * The host side of a links screen supplies its activity, its bulletin availability and change
 * notification.
 */
package com.lannelor.shared.activity.links;

import android.app.Activity;

public interface ILinksListProvider {
	void notifyChange();

	boolean hasBulletins();

	Activity getActivity();
}
