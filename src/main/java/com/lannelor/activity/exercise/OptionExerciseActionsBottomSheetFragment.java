/*
 * Shows a bottom sheet of actions for one option position. It reads the contract from its
 * arguments, looks up the matching position in the option-exercise portfolio, and builds buttons
 * for contract details, roll, exercise and close. Each button hands its work to a shared
 * OrderActionsHelper and then dismisses the sheet. A portfolio listener is registered while the
 * view is created and removed in onDestroy, and it dismisses the sheet once the position is gone
 * or drops to zero. showOptionExerciseActionSheet is the entry point, and it does nothing while a
 * sheet with the same tag is already attached.
 */
package com.lannelor.activity.exercise;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails2.OrderActionsHelper;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;

import portfolio.Position;
import portfolio.PositionUtils;

import zalbevio.BaseZalbeVioListener;
import zalbevio.IUPortfolioListener;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.S;

public class OptionExerciseActionsBottomSheetFragment extends TwsBottomSheetDialogFragment
        implements IBaseFragment {

    /**
     * The same tag is used to show the sheet and to look up an existing one, which keeps it to one
     * sheet per FragmentManager.
     */
    public static final String OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG = "optionExerciseActionsBottomSheet";

    private OrderActionsHelper m_orderActionsHelper;
    /**
     * Assigned in onCreateViewGuarded, and the listener checks it for null before using it.
     */
    private ContractSelectedParcelable m_contractData;
    private ViewGroup m_content;
    private LinearLayout m_buttonContainer;
    private TextView m_contractDescription;
    private Button m_openContractDetailsButton;
    private Button m_rollPositionButton;
    private Button m_exerciseOptionsButton;
    private Button m_closePositionButton;

    /**
     * Fires on any position removal in this portfolio without comparing conid, then looks up this
     * contract's position again. The sheet closes if the position is missing or its position
     * string equals "0". dismissAllowingStateLoss is used because the callback can arrive after
     * the state is saved, where a plain dismiss would throw.
     */
    private final IUPortfolioListener m_portfolioListener = new BaseZalbeVioListener() {
        @Override
        public void onPositionRemoved(ZalbeVio portfolio, int conid) {
            if (m_contractData != null) {
                Position position =
                        PositionUtils.getPositionWithContractData(m_contractData, ZalbeVioType.OPTION_EXERCISE);
                if (position == null || BaseUtils.equals("0", position.position())) {
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    public OptionExerciseActionsBottomSheetFragment() {}

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = (ViewGroup) inflater.inflate(
                R.layout.option_exercise_actions_bottom_sheet, container, false);
        m_contractData = ContractSelectedParcelable.getFromBundle(getArguments());

        Position position =
                PositionUtils.getPositionWithContractData(m_contractData, ZalbeVioType.OPTION_EXERCISE);

        // Without a position nothing can be built, so the method logs, dismisses and still returns
        // the inflated view. In that case the listener is not registered and the helper stays
        // null.
        if (position == null) {
            S.err("Cannot open bottom sheet since could not find position in Portfolio. Contract: " + m_contractData);
            dismiss();
            return m_content;
        }

        // Registered only after a position is found, and the matching removal is in onDestroy.
        Control.instance().zalbeVio(ZalbeVioType.OPTION_EXERCISE).addPortfolioListener(m_portfolioListener);

        // Every button action goes through this helper, which is built from the position found
        // above.
        m_orderActionsHelper = new OrderActionsHelper(activity(), m_contractData, position,
                ZalbeVioType.OPTION_EXERCISE);

        initContractDescription(m_contractData);
        initButtons(inflater, m_contractData, position);

        return m_content;
    }

    /**
     * Buttons go in a fixed order: details always, then roll and exercise only when their
     * conditions hold, then close always. Roll and exercise are inflated and wired even when they
     * are not added.
     */
    private void initButtons(LayoutInflater inflater, ContractSelectedParcelable contractData, Position position) {
        m_buttonContainer = m_content.findViewById(R.id.buttonContainer);

        // This red theme colour marks the close button.
        int closeColor = BaseUIUtil.getColorFromTheme(m_content.getContext(), R.attr.common_red_100);

        m_openContractDetailsButton = inflateButton(inflater, R.string.QUOTE_DETAILS_CAPITAL);
        m_openContractDetailsButton.setOnClickListener(v -> {
            ContractDetailsUtils.openContractDetailsActivityFromPosition(getActivity(), position);
            dismiss();
        });
        m_buttonContainer.addView(m_openContractDetailsButton);

        m_rollPositionButton = inflateButton(inflater, R.string.ROLL_POSITION);
        m_rollPositionButton.setOnClickListener(v -> {
            m_orderActionsHelper.rollPosition();
            dismiss();
        });

        // Roll needs three things: an option or FOP security type, the option-roll feature
        // allowed, and an underlying conid known to the helper.
        SecType secType = SecType.get(contractData.getSecType());
        if (SecType.isOptionOrFOP(secType) && Control.instance().allowedFeatures().allowOptionRoll() && m_orderActionsHelper.getUnderlyingConid() != null) {
            m_buttonContainer.addView(m_rollPositionButton);
        }

        m_exerciseOptionsButton = inflateButton(inflater, R.string.EXERCISE_OPTION);
        m_exerciseOptionsButton.setOnClickListener(v -> {
            m_orderActionsHelper.exerciseOption();
            dismiss();
        });
        // Exercise is offered only when PositionUtils.exercisable accepts the position.
        if (PositionUtils.exercisable(position)) {
            m_buttonContainer.addView(m_exerciseOptionsButton);
        }

        m_closePositionButton = inflateButton(inflater, R.string.CLOSE_POSITION_);
        m_closePositionButton.setOnClickListener(v -> {
            m_orderActionsHelper.closePosition();
            dismiss();
        });
        m_closePositionButton.setTextColor(closeColor);
        m_buttonContainer.addView(m_closePositionButton);
    }

    private Button inflateButton(LayoutInflater inflater, int resId) {
        // With no parent, the inflater ignores the layout_ attributes of the button's root, so the
        // container's default layout params apply when it is added.
        Button button = (Button) inflater.inflate(R.layout.center_aligned_button, null);
        button.setText(resId);
        return button;
    }

    private void initContractDescription(ContractSelectedParcelable contractData) {
        m_contractDescription = m_content.findViewById(R.id.oea_contract_description);
        m_contractDescription.setText(contractData.contractInfo().description());
    }

    /**
     * The listener refers to this fragment, so it is removed here to stop a destroyed sheet from
     * being dismissed. The null check covers a missing portfolio.
     */
    @Override
    public void onDestroy() {
        ZalbeVio portfolio = Control.instance().zalbeVio(ZalbeVioType.OPTION_EXERCISE);
        if (portfolio != null) {
            portfolio.removePortfolioListener(m_portfolioListener);
        }

        super.onDestroy();
    }

    private BaseActivity activity() {
        // Casts the host, so the host must be a BaseActivity.
        return (BaseActivity) getActivity();
    }

    public static void showOptionExerciseActionSheet(
            final FragmentManager fragmentManager,
            final ContractSelectedParcelable contractData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.lannelor.contractdetails.data", contractData);
        Fragment existingFragment =
                fragmentManager.findFragmentByTag(OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG);
        // A sheet that is already attached is left alone, so repeated calls do not stack sheets.
        if (existingFragment == null) {
            newInstance(bundle).show(fragmentManager, OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG);
        }
    }

    private static OptionExerciseActionsBottomSheetFragment newInstance(Bundle bundle) {
        OptionExerciseActionsBottomSheetFragment fragment = new OptionExerciseActionsBottomSheetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateViewGuarded has run, this logs with a stack trace and returns null.
        if (m_content != null) {
            return m_content.findViewById(id);
        }
        S.err("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
        return null;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * The sheet has no data subscription, so it returns the null subscription here and in
     * locateSubscription, and the null key in createSubscriptionKey.
     */
    @Override
    public BaseSubscription getSubscription() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    public BaseSubscription locateSubscription() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return BaseSubscription.SubscriptionKey.NULL;
    }

}
