/*
 * Bottom sheet that explains how a P&L field value was computed, listing the computation lines in
 * a RecyclerView. newInstance stores the field id, conid/exchange and an optional account as
 * arguments. getSubscription lazily builds a PnLComputationSubscription from them, and lifecycle
 * callbacks are forwarded to BaseFragmentLogic. The subscription calls back into loading,
 * displayPnlComputation and pnlComputationDisplayFailed. The last two post their work to the UI
 * thread and return early when getActivityIfSafe gives null.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;

import contract.PnlComputationResponse;

import java.util.List;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

public class PnLComputationBottomSheetFragment extends TwsBottomSheetDialogFragment implements IBaseFragment {

    private static final String BUNDLE_FIELD_ID = "BUNDLE_FIELD_ID";
    private static final String BUNDLE_CONID_EXCH = "BUNDLE_CONID_EXCH";
    private static final String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    private BaseFragmentLogic m_logic;

    private PnLComputationSubscription m_subscription;

    /**
     * Built from the class name, so every instance gets a key with the same name.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(PnLComputationBottomSheetFragment.class.getName());

    private PnlComputationAdapter m_pnlComputationAdapter;

    /**
     * m_content is the inflated root; findViewById depends on it and onDestroyView clears it.
     */
    private View m_content, m_loading, m_debugPnlContainer;

    public static PnLComputationBottomSheetFragment newInstance(String fieldId, String conidExch, String account) {
        PnLComputationBottomSheetFragment pnlComputationBottomSheetFragment = new PnLComputationBottomSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FIELD_ID, fieldId);
        bundle.putString(BUNDLE_CONID_EXCH, conidExch);
        // A null account is not stored, so getSubscription later reads null for it from the
        // arguments.
        if (account != null)
            bundle.putString(BUNDLE_ACCOUNT, account);
        pnlComputationBottomSheetFragment.setArguments(bundle);
        return pnlComputationBottomSheetFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate; every lifecycle forward below and getActivityIfSafe depend on it.
        m_logic = new BaseFragmentLogic(this);
    }

    @Nullable
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept for findViewById and as the anchor for the privacy-mode snackbar.
        return m_content = inflater.inflate(R.layout.pnl_computation_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_loading = view.findViewById(R.id.loading);
        m_debugPnlContainer = view.findViewById(R.id.pnl_computation_container);

        RecyclerView pnlComputationRecyclerView = view.findViewById(R.id.field_additional_info);

        // The adapter starts empty and is kept so displayPnlComputation can hand it data lines
        // later.
        pnlComputationRecyclerView.setAdapter(m_pnlComputationAdapter = new PnlComputationAdapter(view.getContext()));
        pnlComputationRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.learn_more), "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION);

        new TwsPrivacyModeSnackbar().showIfNeeded(this, m_content);
    }

    public void displayPnlComputation(List<PnlComputationResponse.PnlComputationDataLine> pnlComputationDataLines) {
        // Returns silently if the activity is no longer safe to use; otherwise it shows the lines
        // on the UI thread, since the caller may be on another thread.
        final Activity activity = getActivityIfSafe();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            // The computation container is revealed only once data arrives.
            m_debugPnlContainer.setVisibility(View.VISIBLE);
            m_pnlComputationAdapter.pnlComputationDataLines(pnlComputationDataLines);
        });
    }

    public void pnlComputationDisplayFailed(String message) {
        // On failure the message is shown as a long toast and the sheet closes itself.
        final Activity activity = getActivityIfSafe();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            dismiss();
        });
    }

    public void loading(boolean show) {
        BaseUIUtil.visibleOrGone(m_loading, show);
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onSaveInstanceState();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown, so later findViewById calls log an error and return
        // null instead of reaching a destroyed view.
        m_content = null;
        super.onDestroyView();
        m_logic.onDestroy();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dlg, Bundle params) {
        // This fragment prepares no dialogs.
        return false;
    }

    @Override
    public View findViewById(int id) {
        if (m_content == null) {
            // Logs with a stack trace so the caller that asked for a view after teardown can be
            // located.
            S.err("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
            return null;
        }

        return m_content.findViewById(id);
    }

    @Override
    public Activity getActivityIfSafe() {
        return m_logic.getActivityIfSafe();
    }

    public BaseSubscription locateSubscription() {
        return m_subscription;
    }

    public void subscription(PnLComputationSubscription subscription) {
        m_subscription = subscription;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    @Override
    public PnLComputationSubscription getSubscription() {
        // Lazily built from the arguments set in newInstance and reused on later calls. The
        // subscription() setter can replace it.
        if (null == m_subscription) {
            final BaseBundle args = getArguments();
            final String fieldId = args.getString(BUNDLE_FIELD_ID);
            final String conidExch = args.getString(BUNDLE_CONID_EXCH);
            final String account = args.getString(BUNDLE_ACCOUNT);
            m_subscription = new PnLComputationSubscription(m_subscriptionKey, fieldId, conidExch, account);
        }
        return m_subscription;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
