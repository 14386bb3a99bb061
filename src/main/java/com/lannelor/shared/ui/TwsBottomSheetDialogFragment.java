/*
 * Base bottom-sheet dialog fragment that logs every lifecycle callback and copies attach, create,
 * resume, pause, save, destroy and detach into a FragmentStateMask, which states() exposes.
 * Subclasses supply content through onCreateViewGuarded, and the final onCreateView wraps it in a
 * container layout when the sheet is cancelable. A RoRwSwitchLogic lives from onAttach to
 * onDetach. On show, the sheet opens fully expanded. Dismiss listeners registered beforehand fire
 * once on dismiss and are then dropped.
 */
package com.lannelor.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.FragmentStateMask;
import com.lannelor.shared.activity.base.IRoRwSwitchContextProvider;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PrivacyUtil;
import com.connection.util.ILog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.log.ILogable;

import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.NamedLogger;

public abstract class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment implements IRoRwSwitchContextProvider, ILogable {

    /**
     * Built in onAttach through the overridable createRoRwSwitchLogic, then destroyed and nulled
     * in onDetach. Outside that window, roRwSwitchLogic() throws.
     */
    private RoRwSwitchLogic m_roRwSwitchLogic;

    /**
     * True when onCreate got a saved-state bundle, meaning the fragment was rebuilt by the system.
     * privacyMode() uses it to turn privacy mode off.
     */
    private boolean m_recreated;

    /**
     * Subclass hook that builds the sheet's content view; only the final onCreateView calls it.
     */
    public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    private final FragmentStateMask m_states = new FragmentStateMask(this);
    /**
     * Copy-on-write, so a listener may register another listener while onDismiss is iterating
     * without a ConcurrentModificationException.
     */
    private final List<DialogInterface.OnDismissListener> m_dismissListeners = new CopyOnWriteArrayList<>();

    public void setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // The check uses equals, so registering the same listener twice still makes it fire only
        // once per dismiss.
        if (!m_dismissListeners.contains(onDismissListener)) {
            m_dismissListeners.add(onDismissListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        logState( "onAttach()" );
        super.onAttach(context);
        m_states.onAttach();
        // Created after the state mask records the attach, so the switch logic starts with the
        // attached state already set.
        m_roRwSwitchLogic = createRoRwSwitchLogic();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        logState( "onCreate()" );
        super.onCreate(savedInstanceState);
        m_states.onCreate();
        // A non-null bundle means the fragment is being restored rather than created fresh.
        m_recreated = savedInstanceState != null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        logState( "onCreateView()" );
        View content = onCreateViewGuarded(inflater, container, savedInstanceState);
        // Cancelable sheets get their content inside tws_bottom_sheet_container. Inflating with
        // attachToRoot false returns that layout's own root, which must be a ViewGroup for the
        // cast to succeed.
        if (isCancelable()) {
            ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.tws_bottom_sheet_container, container, false);
            containerView.addView(content);
            return containerView;
        } else {
            return content;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logState( "onViewCreated()" );
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog tempDialog = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the Material library's id for the sheet frame. If it is
                // not found, the sheet keeps its default behavior.
                FrameLayout bottomSheet = tempDialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    // Skipping collapsed means a drag down dismisses the sheet instead of stopping
                    // at peek height. With STATE_EXPANDED, the sheet opens at full height.
                    bottomSheetBehavior.setSkipCollapsed(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        logState( "onActivityCreated()" );
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        logState( "onViewStateRestored()" );
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        logState( "onStart()" );
        super.onStart();
    }

    @Override
    public void onResume() {
        logState( "onResume()" );
        super.onResume();
        m_states.onResume();

        // Resume and pause are reported to the telemetry manager of the Control singleton, after
        // the state mask is updated.
        Control.instance().getTelemetryManager().onResumeDialogFragment(this);
    }

    @Override
    public void onPause() {
        logState( "onPause()" );
        super.onPause();
        m_states.onPause();
        Control.instance().getTelemetryManager().onPauseFragment(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
        m_states.onSaveInstanceState();
    }

    @Override
    public void onStop() {
        logState( "onStop()" );
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        logState( "onDestroyView()" );
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        logState( "onDestroy()" );
        super.onDestroy();
        m_states.onDestroy();
    }

    @Override
    public void onDetach() {
        logState("onDetach()");
        super.onDetach();
        m_states.onDetach();
        if (m_roRwSwitchLogic != null)
            m_roRwSwitchLogic.destroy();
        // Nulling the field makes roRwSwitchLogic() throw until the next onAttach creates a new
        // instance.
        m_roRwSwitchLogic = null;
    }

    public void logState(String message) {
        BaseFragmentLogic.logState(this, message);
    }

    public void showDialog(int id) {
        // The sheet's own onCreateDialog(int) overload is tried first. Because the default returns
        // null, the id goes to the activity, and nothing is shown if the fragment is detached.
        Dialog dialog = onCreateDialog(id);
        if (dialog != null) {
            dialog.show();
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.showDialog(id);
        }
    }

    /**
     * Dialogs this sheet creates itself for showDialog; null leaves the id to the activity.
     */
    public Dialog onCreateDialog(int dialogId) {
        return null;
    }

    public boolean privacyMode() {
        // Privacy mode holds only on the first creation. A recreated sheet returns false even when
        // PrivacyUtil reports privacy mode.
        return PrivacyUtil.isPrivacyMode(getActivity()) && !m_recreated;
    }

    @Override
    public ActivityStateMask states() {
        return m_states;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // The key comes from the runtime class name, so every instance of the same subclass
        // produces an equal-named key.
        return new BaseSubscription.SubscriptionKey(getClass().getName());
    }

    @Override
    public RoRwSwitchLogic roRwSwitchLogic() {
        if (m_roRwSwitchLogic != null) {
            return m_roRwSwitchLogic;
        }
        throw new IllegalStateException("RoRw switch logic was not initialized");
    }

    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    public void storagePermissionsChanged(boolean isPermissionGranted) {
        // Reaches only direct child fragments that implement IBaseFragment; deeper descendants
        // depend on those children forwarding the call.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof IBaseFragment) {
                ((IBaseFragment) fragment).storagePermissionsChanged(isPermissionGranted);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Listeners run after the superclass dismiss handling. The list is then cleared, so
        // showing the sheet again requires registering them again.
        for (DialogInterface.OnDismissListener listener : m_dismissListeners) {
            listener.onDismiss(dialog);
        }
        m_dismissListeners.clear();
    }

    public boolean isKeyboardVisible() {
        View root = rootView();

        // Treats a height gap above 200dp between the window's root view and the content view as a
        // shown keyboard. For example, a 2400px root and a 1500px content view at 3x density give
        // 900 > 600, so it returns true.
        return root.getRootView().getHeight() - root.getHeight() > BaseUIUtil.convertDpToPx(200);
    }

    public View rootView() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // method and isKeyboardVisible need an attached fragment.
        return requireActivity().findViewById(android.R.id.content);
    }

    /**
     * A field initializer runs during construction, before subclass constructors, so loggerName()
     * cannot rely on subclass state. The appended hashCode keeps log names of separate instances
     * apart.
     */
    private final ILog m_logger = new NamedLogger(loggerName() + "@" + hashCode());

    @Override
    public final ILog logger() {
        return m_logger;
    }
}
