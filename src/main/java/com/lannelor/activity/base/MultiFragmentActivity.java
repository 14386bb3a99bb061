/*
 * Host activity that shows one root fragment in R.id.fragment_container and sends the deprecated
 * managed-dialog callbacks to its added IBaseFragment children. On creation it either hands off to
 * single-fragment mode, by clearing fragments, opening the destination activity and finishing, or
 * restores the last active fragment class from user storage. Back navigation removes managed
 * dialogs, pops the fragment back stack, cancels the popped fragment and hides the keyboard.
 */
package com.lannelor.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lannelor.activity.debug.TestFragment;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.IMultiFragmentActivity;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;
import java.util.Vector;

import utils.S;

public class MultiFragmentActivity extends BaseFragmentActivity implements IMultiFragmentActivity {
    /**
     * Fallback root fragment when user storage is missing or records no last fragment.
     */
    private final static Class<TestFragment> DEF_FRAGMENT_CLASS = TestFragment.class;

    private Vector<Integer> m_managedDialogIds = new Vector<>();


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        if(FragmentMode.isSingleFragmentMode()) {
            S.log("cfg change -> switch to single fragment mode", true);

            removeAllFragments();

            // start custom mode
            NavMenuBlankActivity.openDestinationActivity(this);
            // Finishing here stops this activity from inflating its own layout, since the
            // destination activity takes over.
            finish();
        }
        else {
            setContentView(R.layout.multiple_fragment);

            // restore last fragment active from persistence storage
            IUserPersistentStorage user = UserPersistentStorage.instance();
            // Starts from the default so a null storage instance still yields a class; a null
            // stored value is replaced again at the startRootFragment call.
            Class lastActiveFragment = DEF_FRAGMENT_CLASS;
            if (user != null)
                lastActiveFragment = user.lastActiveFragment();

            S.log("Restoring last fragment: " + user + " " + lastActiveFragment);

            startRootFragment(this, lastActiveFragment != null ? lastActiveFragment : DEF_FRAGMENT_CLASS);
        }
    }

    /**
     * Picks among three outcomes with a nullable Boolean: false adds into an empty container, true
     * replaces a root fragment of another class, and null leaves a root of the same class in
     * place, so recreating with the already-shown class is a no-op.
     */
    public static void startRootFragment(AppCompatActivity activity, Class<? extends Fragment> fragmentClass) {
        if (Control.logAll())
            S.debug("MultiFragmentActivity.startRootFragment() fragmentClass=" + fragmentClass);

        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            if (Control.logAll())
                S.debug(" fragments=" + fragments);

            Fragment rootFragment = fm.findFragmentById(R.id.fragment_container);
            if(Control.logAll())
                S.debug("  rootFragment=" + rootFragment);

            Boolean replace;
            if (rootFragment == null) {
                replace = false;
            } else {
                boolean sameClass = rootFragment.getClass().equals(fragmentClass);
                if (Control.logAll())
                    S.debug("   sameClass=" + sameClass);

                if (sameClass)
                    replace = null;
                else
                    replace = true;
            }

            if (Control.logAll())
                S.debug("   replace=" + replace);

            if(replace != null) {
                // Class.newInstance needs an accessible no-arg constructor; its failure, like any
                // error in the transaction, falls to the catch below, which logs it and leaves the
                // container unchanged.
                Fragment newFragment = fragmentClass.newInstance();
                if(Control.logAll())
                    S.debug("   new fragment created: " + newFragment);

                FragmentTransaction ft = fm.beginTransaction();
                if (replace) {
                    if(Control.logAll())
                        S.debug("  replace fragment in transaction: " + newFragment);
                    ft.replace(R.id.fragment_container, newFragment);
                }
                else {
                    if(Control.logAll())
                        S.debug("  add fragment to transaction: " + newFragment);
                    ft.add(R.id.fragment_container, newFragment);
                }

                // commit schedules the transaction asynchronously, so the new fragment is not yet
                // findable when this method returns.
                ft.commit();
            }
            else {
                if(Control.logAll())
                    S.debug("  no rootFragment change needed");
            }
        } catch (Exception e) {
            S.err("Error creating new Fragment " + fragmentClass + ": " + e, e);
        }
    }

    @Override
    public int getThemeId() {
        return R.style.MultiFragmentTheme;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(Control.logAll())
            S.debug("onCreateDialog(id=" + id + ") fragments=" + fragments);

        // Fragments are asked in FragmentManager order and the first non-null dialog wins;
        // fragments that are null, not added or not IBaseFragment are skipped.
        for( Fragment f : fragments) {
            if (f != null && (f.isAdded() && (f instanceof IBaseFragment))) {
                Dialog dialog = ((IBaseFragment)f).onCreateDialog(id, args, this);
                if(dialog != null) {
                    if(Control.logAll())
                        S.debug("got dialog[id=" + id + "] provided by fragment:" + fragments + "; " + dialog);

                    return dialog;
                }
            }

        }
        S.err("requested dialog[id=" + id + "] not created. fragments=" + fragments);
        // No fragment claimed the id, so the error is logged and the framework default is used.
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if(Control.logAll())
            S.debug("onPrepareDialog(id=" + id + ") fragments=" + fragments);

        for (Fragment f : fragments) {
            if (f != null && (f.isAdded() && (f instanceof IBaseFragment))) {
                boolean prepared = ((IBaseFragment)f).onPrepareDialog(id, dialog, args);
                // Stops at the first fragment that reports it prepared the dialog;
                // super.onPrepareDialog still runs afterwards in every case.
                if(prepared)
                    break;
            }
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void popBackStack() {
        // Managed dialogs are removed before the pop so none outlives the fragment that asked for
        // it.
        removeAllDialogs();

        FragmentManager fragmentManager = getSupportFragmentManager();

        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            List<Fragment> fragments = fragmentManager.getFragments();
            // The fragment is the last one in the fragment list, and it is read
            // before the pop.
            Fragment fragment = fragments.get(fragments.size() - 1);
            fragmentManager.popBackStack();
            if (fragment instanceof IBaseFragment) {
                IBaseFragment baseFragment = (IBaseFragment) fragment;
                // onResultCancel runs after the pop request, telling the popped fragment it closed
                // without a result.
                baseFragment.onResultCancel();
            }
        }
        // Runs whether or not anything was popped.
        BaseUIUtil.hideSoftKeyboard(this);
    }

    private void removeAllDialogs() {
        for (Integer id : m_managedDialogIds) {
            removeDialog(id);
        }
        // Cleared after removal so later pops do not remove the same ids again.
        m_managedDialogIds.clear();
    }
}
