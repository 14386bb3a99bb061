/*
 * Lets table adapters reach an activity, find views and post UI work, with one implementation
 * backed by an activity and one by a fragment. The fragment version resolves its activity on every
 * call, so it can fail once the fragment has no activity.
 */
package com.lannelor.shared.ui.table;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.base.IBaseFragment;

import utils.S;

public interface IBaseTableAdapterContext {
    boolean runOnUiThread(Runnable runnable);
    Activity activity();
    View findViewById(int resourceId);

    class ActivityBaseTableAdapterContext implements IBaseTableAdapterContext {
        public final Activity m_activity;

        public ActivityBaseTableAdapterContext(Activity activity) {
            super();
            m_activity = activity;
        }
        @Override
        public View findViewById(int resourceId) {
            return m_activity.findViewById(resourceId);
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            // Always reports success, because the activity is fixed at construction.
            m_activity.runOnUiThread(runnable);
            return true;
        }

        @Override
        public Activity activity() {
            return m_activity;
        }
    }

    class FragmentBaseTableAdapterContext implements IBaseTableAdapterContext {
        public final IBaseFragment m_fragment;

        public FragmentBaseTableAdapterContext(IBaseFragment fragment) {
            super();
            m_fragment = fragment;
        }
        @Override
        public View findViewById(int resourceId) {
            return m_fragment.findViewById(resourceId);
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            // Returns false when the fragment has no activity or posting throws; the exception is
            // logged through S.err rather than propagated.
            try {
                Activity activity = activity();
                if (activity != null) {
                    activity.runOnUiThread(runnable);
                    return true;
                }
            } catch (Exception ignored) { // any exception while scheduling UI action is only logged
                S.err("error: " + ignored);
            }
            return false;
        }

        @Override
        public Activity activity() {
            // The result may be null; runOnUiThread checks for that.
            return m_fragment.getActivity() ;
        }
    }
}
