/*
 * Switches the container to a page given by an activity class and a Bundle.
 */
package com.lannelor.shared.activity.root;

import android.os.Bundle;

public interface IRootContainer {
    void switchPage(Class activityClass, Bundle bundle);
}
