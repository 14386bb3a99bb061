/*
 * Two overloads each take an Activity, a target (either an ICriteria over Activity or a Class) and
 * a callback to run once the operation finishes.
 */
package com.lannelor.shared.interfaces;

import android.app.Activity;

import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;

import utils.ICriteria;

public interface IStackCollapser {
    void collapseTo(Activity context, ICriteria<Activity> criteria, ICollapseToFinishedCallback callback);
    void collapseTo(Activity context, Class nClass, ICollapseToFinishedCallback callback);
}
