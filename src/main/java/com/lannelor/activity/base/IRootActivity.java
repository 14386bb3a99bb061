/*
 * Lets a root activity expose its RootActivityDescription through a single accessor.
 */
package com.lannelor.activity.base;

import com.lannelor.util.RootActivityDescription;

public interface IRootActivity {
    RootActivityDescription description();
}
