/*
 * Shows the "Close all positions" screen with a red toolbar and cancel, confirm and cost impact
 * buttons. It hands the order form to MelreLiaLogic, whose order and cancel times survive
 * recreation through the saved instance state. Confirm starts a read-only to read-write switch; on
 * upgrade, unless base handling claims it, the anonymous RoRwSwitchLogic sends an order submit
 * message through the subscription. The cost impact button sends a cost report message instead,
 * once external storage permission is granted. The subscription is looked up once and cached, or
 * created from the CLOSE_ALL_POSITIONS key when none is found.
 */
package com.lannelor.activity.melrelia;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.melrelia.MelreLiaLogic;
import com.lannelor.shared.activity.melrelia.MelreLiaSubscription;
import com.lannelor.shared.activity.melrelia.IMelreLiaProvider;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.DetailedErrorDialog;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PermissionsManager;

import control.Control;

import orders.melrelia.MelreLiaMessage;
import orders.melrelia.MelreLiaOrder;
import orders.melrelia.MelreLiaResponse;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

public class MelreLiaActivity extends BaseActivity<MelreLiaSubscription> implements IMelreLiaProvider, IPageConfigurable {

    /**
     * Set in onCreateGuarded; the resume, pause and stop callbacks skip it while it is null.
     */
    private MelreLiaLogic m_logic;
    /**
     * Cached by getSubscription and null until its first call.
     */
    private MelreLiaSubscription m_subscription;
    /**
     * Reference to the "Cost impact" button that is shown or hidden depending on
     * whether the response asks for a cost report
     */
    private View m_costReportButton;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionMgr.CLOSE_ALL_POSITIONS;
    }

    /** Starts "Close all positions" window. */
    public static void startActivity(BaseActivity fromActivity) {
        // Opens the screen through RoRwSwitchLogic's read-write start path with no extra params.
        RoRwSwitchLogic.startActivityRwMode(fromActivity,
                new Intent(fromActivity, MelreLiaActivity.class), null);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType( ContainerType.COORDINATOR_LAYOUT);
        setContentView( R.layout.close_all_positions);
        final View root = contentView();
        // Toolbar navigation and cancel share this listener, so both act like the back key.
        final View.OnClickListener onClickListener = (view) -> onBackPressed();
        final TwsToolbar toolbar = getTwsToolbar();
        if (null != toolbar){
            // "Close Positions" is a toolbar title for the "Close All Positions" screen.
            toolbar.setTitleText(L.getString(R.string.CLOSE_POSITIONS));
            toolbar.getNavigationView().setOnClickListener( onClickListener);
            toolbar.setBackgroundColor(BaseUIUtil.getColorFromTheme(root, R.attr.common_red_100));
            toolbar.highlightNotificationDot(true);
        }
        tintStatusBar(BaseUIUtil.getColorFromTheme(root, R.attr.common_red_statusbar), false);

        root.findViewById( R.id.cap_cancel).setOnClickListener(onClickListener);

        // Confirm does not submit directly; the order is sent from onRoRwUpgrade once the switch
        // reaches it.
        root.findViewById( R.id.cap_confirm).setOnClickListener(v1 -> roRwSwitchLogic().startRoRwSwitch(null));

         m_costReportButton = root.findViewById( R.id.cap_cost_impact);
         m_costReportButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());

        // On first creation both times stay null and MelreLiaLogic starts without them; after
        // recreation the values written in onSaveInstanceStateGuarded come back.
        String orderTime = null;
        String orderCancelTime = null;
        if (null != savedInstanceState) {
            orderTime = savedInstanceState.getString("com.lannelor.cap.order.time.extra");
            orderCancelTime = savedInstanceState.getString("com.lannelor.cap.order.cancel.time.extra");
        }
        m_logic = new MelreLiaLogic(this, (ViewGroup) root.findViewById( R.id.container),
                orderTime, orderCancelTime);
        final MelreLiaResponse msg = getSubscription().initialResponse();
        // Here the button is only made visible, never hidden; processInitialResponse can both show
        // and hide it for later responses.
        if(msg != null && msg.getShowCostReport()) {
            m_costReportButton.setVisibility(View.VISIBLE);
        }
        // Dialog 163 appears only on a fresh start, not after recreation, and only when the
        // account needs a manual order time.
        if( savedInstanceState == null && Account.isManualOrderTimeRequired( Control.instance().account())) {
            showDialog(163);
        }

        // Show privacy mode notice
        final TwsPrivacyModeSnackbar pmSnackbar = new TwsPrivacyModeSnackbar();
        pmSnackbar.showIfNeeded(this, m_costReportButton);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Reads m_logic without a null check, relying on onCreateGuarded having created it.
        outState.putString("com.lannelor.cap.order.time.extra", m_logic.orderTime());
        outState.putString("com.lannelor.cap.order.cancel.time.extra", m_logic.orderCancelTime());
    }

    @Override
    public MelreLiaSubscription getSubscription(){
        // An existing subscription found by locateSubscription is reused first; a new one is made
        // only when none is found, and the result is cached either way.
        if( null == m_subscription) {
            m_subscription = locateSubscription();
        }

        if( null == m_subscription) {
            m_subscription = new MelreLiaSubscription( createSubscriptionKey());
        }

        return m_subscription;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Restores the logic state on resume, matching saveDataToStorage in onPause; onStop then
        // tears down the logic's views.
        if( null != m_logic) {
            m_logic.restoreState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if( null != m_logic) {
            m_logic.saveDataToStorage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if( null != m_logic) {
            m_logic.destroyGui();
        }
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic( this) {

            @Override
            public boolean onRoRwUpgrade(Activity activity, Intent params) {
                // If the base handling returns true it has dealt with the upgrade and nothing is
                // sent; otherwise the submit message goes out, and true is returned either way.
                if(super.onRoRwUpgrade(activity, params)) {
                    return true;
                }
                transmitOrderSubmitMessage();
                return true;
            }

            @Override
            public String loggerName() {
                return "MelreLiaActivity.RoRwSwitchLogic";
            }
        };
    }

    private void transmitOrderSubmitMessage() {
        // A null order from createOrder sends nothing.
        final MelreLiaOrder order = m_logic.createOrder();
        if( null != order) {
            getSubscription().transmitMessage(MelreLiaMessage.createOrderSubmitMessage(order));
        }
    }

    private void transmitIbkrCostReportMessage() {
        final MelreLiaOrder order = m_logic.createOrder();
        if( null != order) {
            getSubscription().transmitMessage(MelreLiaMessage.createCostReportMessage(order));
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Dialog 113 takes its text from "cap_error_message" in args, or an empty string when that
        // is missing. It is set here, on each show, because onCreateDialog builds a managed dialog
        // only once.
        if (id == 113 && dialog instanceof DetailedErrorDialog) {
            final String detailedMessage = args.getString("cap_error_message", "");
            ((DetailedErrorDialog)dialog).updateMessage(detailedMessage);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialogs 113 and 110 come from the subscription; any other id goes to the base class.
        switch (id) {
            case 113:
                return getSubscription().createErrorDialog(this, args);
            case 110:
                return getSubscription().dialog();
            default:
                return super.onCreateDialog(id, args);
        }
    }

    /** IMelreLiaProvider - Methods */

    @Override
    public void processInitialResponse( MelreLiaResponse response){
        // Unlike onCreateGuarded, this hides the button again when a response does not ask for a
        // cost report.
        BaseUIUtil.visibleOrGone(m_costReportButton, response.getShowCostReport());
    }

    @Override
    public void onStoragePermissionsChanged(boolean permissionsGranted) {
        // Acts only while the flag set by requestOrderPreviewWithIbkrEuCostReport is still set,
        // and runs the request on the UI thread through invokeInUIThread.
        if (permissionsGranted && getSubscription().shouldRequestIbkrEuCostReportAfterPermissionsChange()) {
            BaseTwsPlatform.invokeInUIThread(this::requestOrderPreviewWithIbkrEuCostReport);
        }
    }

    /**
     * The flag is set before the permission check so that, if a permission request starts,
     * onStoragePermissionsChanged can pick the cost report up again once permission is granted. If
     * permission is already there, the flag is cleared and the message is sent at once. Otherwise
     * an error is logged and nothing is sent yet.
     */
    public void requestOrderPreviewWithIbkrEuCostReport() {
        final MelreLiaSubscription subscription = getSubscription();
        // must be cleared through asynchronous received permission status.
        subscription.shouldRequestIbkrEuCostReportAfterPermissionsChange(true);
        // If request returned true -> client will get back here once its permissions changes,
        // rest of processing will happen at onStoragePermissionsChanged()
        if (!PermissionsManager.requestExternalStoragePermissionsIfNeeded(activity())) {
            // Client has permissions granted and user triggered processing of cost report directly
            subscription.shouldRequestIbkrEuCostReportAfterPermissionsChange(false);
            transmitIbkrCostReportMessage();
        } else {
            S.err("MelreLiaActivity.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_close_all_positions;
    }

    @Override
    public boolean supportsTheming() { return true;}
}
