/*
 * Base fragment for the screen shown after an order is sent: it follows one order through a
 * subscription, animates a status icon through loading, submitted, filled, cancelled or failed
 * looks, and builds intents to modify the order or view its trades. onCreateGuarded reads the
 * order id from the arguments and reattaches a restored manual cancel-time dialog.
 * onViewCreatedGuarded binds the icon views and restores the icon and subscription state that
 * onSaveInstanceGuarded wrote. m_orderIconStatus remembers the last icon state, so a repeated
 * update with the same state does not restart an animation. Record updates drive the
 * directed-exchange banner, and the recurring investment helpers open a create or manage SSO flow
 * for the record's contract.
 */
package com.lannelor.activity.orders;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.orders.BasePostTradeExperienceSubscription;
import com.lannelor.shared.activity.orders.CancelOrderLogic;
import com.lannelor.shared.activity.orders.IPostTradeRecurringInvestmentListener;
import com.lannelor.shared.activity.orders.ManualCancelTimeDialog;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.recurringinvestment.RecurringInvData;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.connection.util.BaseUtils;

import control.Record;
import control.Side;

import orders.AbstractOrderData;
import orders.ICancelOrderProcessor;

import org.json.JSONException;

public abstract class BasePostTradeExperienceFragment<T extends BasePostTradeExperienceSubscription> extends BaseFragment<T> implements CancelOrderLogic.ICancelOrderDataProvider, IRecordListenable, IPostTradeRecurringInvestmentListener {

    /**
     * Bundle key under which onSaveInstanceGuarded stores m_subscribeState and
     * onViewCreatedGuarded reads it back.
     */
    private static final String ORDER_SUBSCRIBE_STATE = "ORDER_SUBSCRIBE_STATE";
    /**
     * Bundle key for m_orderIconStatus, saved and restored the same way as ORDER_SUBSCRIBE_STATE.
     */
    private static final String ORDER_ICON_STATUS = "ORDER_ICON_STATUS";

    /**
     * Panel made visible by updateFromRecord only when the record names a directed exchange, and
     * set to GONE otherwise.
     */
    private View m_directedExchangePanel;

    private TextView m_directedExchangeText;

    /**
     * Unlike the other status images, this one is switched by visibility rather than alpha, in
     * updateOrderStatusIcon.
     */
    protected ImageView m_orderStatusFailedImage;

    private ImageView m_orderStatusLoadingImage;
    private ImageView m_orderStatusCircleBorderImage;
    private ImageView m_orderStatusSubmittedImage;
    private ImageView m_orderStatusFilledImage;
    private ImageView m_orderStatusCancelledImage;

    /**
     * Animator that currently drives the status icon. updateOrderStatusIcon replaces it on each
     * change to an animated state, after cancelling it if it is still running.
     */
    private AnimatorSet m_orderIconAnimator = null;

    /**
     * Order id taken from the fragment arguments, with Long.MAX_VALUE when there is none;
     * orderId() falls back to it while the subscription has no order data.
     */
    protected Long m_orderId;

    /**
     * Persisted across recreation through ORDER_SUBSCRIBE_STATE; starts as SUBSCRIBED for a new
     * fragment.
     */
    protected OrderStatusRequest m_subscribeState = OrderStatusRequest.SUBSCRIBED;

    /**
     * Last state applied by updateOrderStatusIcon or restored from saved state; NONE means no icon
     * state has been applied yet.
     */
    private OrderIconStatus m_orderIconStatus = OrderIconStatus.NONE;

    /**
     * Outcome of the order status request, stored as a Serializable in the saved instance bundle.
     */
    public enum OrderStatusRequest {
        SUBSCRIBED, SUCCEEDED, FAILED
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getSubscription();

        FragmentActivity activity = activity();
        // The dialog is found by its "manualCancelTimeTag" tag after recreation, and a new
        // CancelOrderLogic backed by this fragment is tied to it so the restored dialog has a
        // listener again.
        if (activity != null) { // attach listener to the cancel order manual timeDialog, if we have one restored
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
            if (fragment != null) {
                ManualCancelTimeDialog timeDialog = (ManualCancelTimeDialog) fragment;
                CancelOrderLogic cancelOrderLogic = new CancelOrderLogic(this);
                cancelOrderLogic.setCancelTimeDialogListener(timeDialog);
            }
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Long.MAX_VALUE marks a missing order id. The same default is used when there are no
            // arguments at all, and in createViewTradesIntent.
            m_orderId = arguments.getLong("com.lannelor.act.order.orderId", Long.MAX_VALUE);
        } else {
            m_orderId = Long.MAX_VALUE;
        }

        logger().debug("BasePostTradeExperienceFragment.created for orderId=" + m_orderId + ": " + this);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs on every resume, so the eligibility that showRecurringInvestment reads stays
        // current; the manager decides whether a refresh is actually needed.
        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_orderStatusFailedImage = view.findViewById(R.id.order_status_failed_image);
        m_orderStatusLoadingImage = view.findViewById(R.id.order_status_loading_image);
        m_orderStatusCircleBorderImage = view.findViewById(R.id.order_status_circle_border_image);
        m_orderStatusSubmittedImage = view.findViewById(R.id.order_status_submitted_image);
        m_orderStatusFilledImage = view.findViewById(R.id.order_status_filled_image);
        m_orderStatusCancelledImage = view.findViewById(R.id.order_status_cancelled_image);

        // savedInstanceState is non-null only when the fragment is being recreated, so a fresh
        // screen keeps the NONE and SUBSCRIBED defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ORDER_ICON_STATUS)) {
                m_orderIconStatus = (OrderIconStatus) savedInstanceState.getSerializable(ORDER_ICON_STATUS);
            }
            if (savedInstanceState.containsKey(ORDER_SUBSCRIBE_STATE)) {
                m_subscribeState = (OrderStatusRequest) savedInstanceState.getSerializable(ORDER_SUBSCRIBE_STATE);
            }
        }

        // A restored LOADING status has no running animator, so the loading animation starts again.
        if (m_orderIconStatus == OrderIconStatus.LOADING) {
            m_orderIconStatus = OrderIconStatus.NONE;
        }
        // NONE, whether fresh or demoted from LOADING, starts the loading animation. Any other
        // restored state is drawn still, with view alpha 1 only on the matching images: a restored
        // SUBMITTED shows both the circle border and the submitted check, and a restored FILLED
        // shows only the filled image.
        if (m_orderIconStatus == OrderIconStatus.NONE) {
            updateOrderStatusIcon(OrderIconStatus.LOADING);
        } else {
            m_orderStatusLoadingImage.setAlpha(m_orderIconStatus == OrderIconStatus.LOADING ? 1 : 0);
            m_orderStatusCircleBorderImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1 : 0);
            m_orderStatusSubmittedImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1 : 0);
            m_orderStatusCancelledImage.setAlpha(m_orderIconStatus == OrderIconStatus.CANCELLED ? 1 : 0);
            m_orderStatusFilledImage.setAlpha(m_orderIconStatus == OrderIconStatus.FILLED ? 1 : 0);
        }

        m_directedExchangePanel = view.findViewById(R.id.directed_exchange_panel);
        m_directedExchangeText = view.findViewById(R.id.directed_exchange_text);

        // Called last, after every view lookup, so subclass implementations can use the bound
        // views.
        displayCESIfNeeded();
    }

    /**
     * Subclass hook invoked at the end of onViewCreatedGuarded.
     */
    public abstract void displayCESIfNeeded();

    //----------------------------------------------------------------------------------------------
    @Override
    public abstract FragmentActivity activity();

    //----------------------------------------------------------------------------------------------
    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        // No dismiss callback is given to the cancel order flow.
        return null;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Runnable negativeCalBack() {
        // No negative-button callback is given to the cancel order flow.
        return null;
    }

    //----------------------------------------------------------------------------------------------
    public Intent createModifyOrderIntent() {
        // Starts from a copy of this fragment's arguments so the edit screen gets the same
        // contract extras. The side and order id are then overwritten with values from the live
        // order data when that data has them.
        Bundle intentExtras = new Bundle(getArguments());
        Side side = getOrderSide();
        if (side != null) {
            intentExtras.putChar("com.lannelor.act.contractdetails.orderSide", side.code());
        }
        // When the status message has no id, the argument id copied above stays in the extras.
        Long orderId = orderIdFromStatusMessage();
        if (orderId != null) {
            intentExtras.putLong("com.lannelor.act.order.orderId", orderId);
        }

        Intent modifyIntent = new Intent(getContext(), SharedFactory.getClassProvider().getOrderEditActivity());
        modifyIntent.putExtras(intentExtras);
        // The exit-strategy profit taker and stop loss prices carried in the arguments are
        // stripped, so the edit screen does not receive them.
        modifyIntent.removeExtra("com.lannelor.activity.exit.strategy.profit.taker.price");
        modifyIntent.removeExtra("com.lannelor.activity.exit.strategy.stop.loss.price");

        return modifyIntent;
    }

    //----------------------------------------------------------------------------------------------
    public Intent createViewTradesIntent() {
        // Reads the arguments directly, with no null check. The symbol prefers the extended symbol
        // and falls back to the plain symbol, then to null.
        Bundle args = getArguments();
        return new OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                .conIdEx(args.getString("com.lannelor.activity.conidExchange", null))
                .symbol(args.getString("com.lannelor.activity.symbol.extended", args.getString("com.lannelor.activity.symbol", null)))
                .secType(args.getString("com.lannelor.activity.underlying.secType", null))
                .orderId(args.getLong("com.lannelor.act.order.orderId", Long.MAX_VALUE))
                .contractDetails((ContractSelectedParcelable) args.getParcelable("com.lannelor.contractdetails.data"))
                .transparent(true)
                .build(getContext());
    }

    //----------------------------------------------------------------------------------------------
    public Side getOrderSide() {
        T subscription = getSubscription();
        AbstractOrderData orderData = subscription != null ? subscription.getOrderData() : null;
        // Returns null until the order data reports dataAvailable(); the action goes through
        // notNull before Side.get.
        return orderData != null && orderData.dataAvailable() ? Side.get(BaseUtils.notNull(orderData.getAction())) : null;
    }

    //----------------------------------------------------------------------------------------------
    public void recreateSubscription() {
        // Does nothing when there is no subscription. Otherwise it marks the subscription
        // unsubscribed, removes it from SubscriptionMgr and clears the reference, so that
        // getOrCreateSubscription builds a new one from the arguments instead of returning the old
        // one.
        T subscription = getSubscription();
        if (subscription != null) {
            subscription.setSubscribed(false);
            SubscriptionMgr.removeSubscription(subscription);
            setSubscription(null);
            getOrCreateSubscription(getArguments());
        }
    }

    //----------------------------------------------------------------------------------------------
    public void onNewIntent() {
        // Reusing the fragment for a new intent puts the icon back at its start, so the next
        // update animates from the beginning.
        resetAnimation();
    }

    //----------------------------------------------------------------------------------------------
    public void resetAnimation() {
        // View alpha (setAlpha) and drawable alpha (setImageAlpha) are separate layers. The view
        // alphas go back to the start look, where only the loading image is visible. Every
        // drawable alpha is set to 255 to undo the zeroing done by the CANCELLED, NONE and FAILED
        // branches. Status NONE makes the next updateOrderStatusIcon call see a change.
        m_orderStatusCircleBorderImage.setAlpha(0);
        m_orderStatusLoadingImage.setAlpha(1);
        m_orderStatusSubmittedImage.setAlpha(0);
        m_orderStatusFilledImage.setAlpha(0);
        m_orderStatusCancelledImage.setAlpha(0);
        m_orderStatusLoadingImage.setImageAlpha(255);
        m_orderStatusSubmittedImage.setImageAlpha(255);
        m_orderStatusCircleBorderImage.setImageAlpha(255);
        m_orderStatusFilledImage.setImageAlpha(255);
        m_orderStatusCancelledImage.setImageAlpha(255);
        m_orderIconStatus = OrderIconStatus.NONE;
    }

    //----------------------------------------------------------------------------------------------
    public void updateOrderStatusIcon(OrderIconStatus orderIconStatus) {
        // The CANCELLED branch set the drawables of the other images to alpha 0, so leaving
        // CANCELLED for an animated state resets them first; otherwise the new animation would run
        // on invisible images. The reset also sets the status to NONE, so the switch below treats
        // the call as a change.
        if (m_orderIconStatus == OrderIconStatus.CANCELLED &&
                (orderIconStatus == OrderIconStatus.LOADING ||
                        orderIconStatus == OrderIconStatus.SUBMITTED ||
                        orderIconStatus == OrderIconStatus.FILLED)) {
            resetAnimation();
        }

        // Failed visibility is set on every call regardless of the branch taken below, so any
        // state other than FAILED hides the failed image.
        BaseUIUtil.visibleOrGone(m_orderStatusFailedImage, orderIconStatus == OrderIconStatus.FAILED);

        switch (orderIconStatus) {
            case LOADING:
                // Each animated case runs only on a change of state, so repeated calls with the
                // same state leave the current animator running.
                if (m_orderIconStatus != OrderIconStatus.LOADING) {
                    tryCancelCurrentOrderIconAnimation();
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.
                            loadAnimator(getContext(), R.animator.post_trade_order_status_loading_anim);
                    m_orderIconAnimator.setTarget(m_orderStatusLoadingImage);
                    m_orderIconAnimator.start();
                }
                break;
            case SUBMITTED:
                if (m_orderIconStatus != OrderIconStatus.SUBMITTED) {
                    tryCancelCurrentOrderIconAnimation();
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.
                            loadAnimator(getContext(), R.animator.post_trade_order_status_submitted_anim);
                    // The child indexes must match the structure of the submitted animator XML.
                    // Child 0 targets the loading image, and child 1 is a set whose three children
                    // target the circle border, the submitted check and the loading image in that
                    // order. Reordering the XML would put the animations on the wrong views.
                    m_orderIconAnimator.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                    ((AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(0).setTarget(m_orderStatusCircleBorderImage);
                    ((AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(1).setTarget(m_orderStatusSubmittedImage);
                    ((AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(2).setTarget(m_orderStatusLoadingImage);
                    m_orderIconAnimator.start();
                }
                break;
            case FILLED:
                if (m_orderIconStatus != OrderIconStatus.FILLED) {
                    tryCancelCurrentOrderIconAnimation();
                    // Clears any rotation left on the loading image before the filled sequence
                    // starts.
                    m_orderStatusLoadingImage.setRotation(0);
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.
                            loadAnimator(getContext(), R.animator.post_trade_order_status_filled_anim);

                    // Child 0 of the filled animator targets the loading image twice and then the
                    // circle border. Child 1 targets the loading, submitted and filled images.
                    // Both depend on the child order in the XML.
                    AnimatorSet loadingCheckAnimation = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(0);
                    loadingCheckAnimation.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                    loadingCheckAnimation.getChildAnimations().get(1).setTarget(m_orderStatusLoadingImage);
                    loadingCheckAnimation.getChildAnimations().get(2).setTarget(m_orderStatusCircleBorderImage);

                    AnimatorSet fixSubmittedCheckAnimation = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1);
                    fixSubmittedCheckAnimation.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                    fixSubmittedCheckAnimation.getChildAnimations().get(1).setTarget(m_orderStatusSubmittedImage);
                    fixSubmittedCheckAnimation.getChildAnimations().get(2).setTarget(m_orderStatusFilledImage);

                    m_orderIconAnimator.start();
                }
                break;
            case CANCELLED:
                if (m_orderIconStatus != OrderIconStatus.CANCELLED) {
                    tryCancelCurrentOrderIconAnimation();
                    // Hides the drawables of every image except the cancelled one, so only the
                    // cancelled icon is seen while its animation plays.
                    m_orderStatusLoadingImage.setImageAlpha(0);
                    m_orderStatusSubmittedImage.setImageAlpha(0);
                    m_orderStatusCircleBorderImage.setImageAlpha(0);
                    m_orderStatusFilledImage.setImageAlpha(0);

                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.
                            loadAnimator(getContext(), R.animator.post_trade_order_status_cancelled_anim);
                    m_orderIconAnimator.getChildAnimations().get(0).setTarget(m_orderStatusCancelledImage);
                    m_orderIconAnimator.start();
                }
                break;
            case NONE:
            case FAILED:
                // NONE and FAILED hide the drawables of all five images, and FAILED shows only the
                // failed image through the visibility call above. This branch neither starts nor
                // cancels an animator.
                m_orderStatusLoadingImage.setImageAlpha(0);
                m_orderStatusSubmittedImage.setImageAlpha(0);
                m_orderStatusCircleBorderImage.setImageAlpha(0);
                m_orderStatusFilledImage.setImageAlpha(0);
                m_orderStatusCancelledImage.setImageAlpha(0);
                break;
        }
        // Stored only after the switch, so the comparisons above compare against the previous
        // state.
        m_orderIconStatus = orderIconStatus;
    }

    //----------------------------------------------------------------------------------------------
    private void tryCancelCurrentOrderIconAnimation() {
        // Only a running animator is cancelled and dropped; a finished one stays referenced until
        // the next animated state replaces it.
        if (m_orderIconAnimator != null && m_orderIconAnimator.isRunning()) {
            m_orderIconAnimator.cancel();
            m_orderIconAnimator = null;
        }
    }


    /**
     * Icon states. NONE is the initial state and the state after resetAnimation; LOADING restored
     * from saved state is demoted to NONE.
     */
    public enum OrderIconStatus {
        NONE, LOADING, SUBMITTED, FILLED, CANCELLED, FAILED
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Both enums are saved as Serializable and read back in onViewCreatedGuarded under the
        // same keys.
        outState.putSerializable(ORDER_SUBSCRIBE_STATE, m_subscribeState);
        outState.putSerializable(ORDER_ICON_STATUS, m_orderIconStatus);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public abstract boolean cancelIsAllowed();

    //----------------------------------------------------------------------------------------------
    public Long orderIdFromStatusMessage() {
        // Null when there is no subscription yet or it has not received order data.
        T subscription = getSubscription();
        AbstractOrderData orderData = subscription != null ? subscription.getOrderData() : null;
        return orderData != null ? orderData.orderId() : null;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Long orderId() {
        // Prefers the id from live order data over the argument id. For example, argument 5 with
        // status message id 7 gives 7, and argument 5 before any order data gives 5.
        Long orderId = orderIdFromStatusMessage();
        return orderId == null ? m_orderId : orderId;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public abstract void cancelStarted();

    //----------------------------------------------------------------------------------------------
    @Override
    public abstract ICancelOrderProcessor cancelOrderProcessor();

    //----------------------------------------------------------------------------------------------
    @Override
    public void updateFromRecord(Record record) {
        // The localized directed-route text combines the directed exchange with the record's
        // overnight trading flag. The panel views are bound in onViewCreatedGuarded, which must
        // run before the first record update.
        if (BaseUtils.isNotNull(record.directedExchange())) {
            m_directedExchangePanel.setVisibility(View.VISIBLE);
            m_directedExchangeText.setText(L.getString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.getDirectedExchangeForDetailedWarning(record.directedExchange(), record.usOvernightTrading())));
        } else {
            m_directedExchangePanel.setVisibility(View.GONE);
        }
    }

    public boolean showRecurringInvestment(Record record) {
        // All three conditions must hold: a non-null record, a record that allows recurring
        // investments, and a current account that the manager reports as eligible.
        return record != null
                && record.allowRecurringInvestments()
                && RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments();
    }

    //----------------------------------------------------------------------------------------------
    public void createOrModifyRecurringInvestment() {
        // Uses getActivity and stops with an error log when the fragment is detached, since both
        // SSO flows need an activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
            return;
        }
        BasePostTradeExperienceSubscription subscription = getOrCreateSubscription();
        int conId = subscription.record().conidExchObj().conid();
        // An existing plan for this contract opens the manage flow with its id and customer
        // account. Otherwise the post-trade recurring investment ads are switched off in Config
        // and the create flow opens for the conid.
        RecurringInvData recurringInvData = RecurringInvestmentManager.instance().getNextRecurringInvestmentData(conId);
        if (recurringInvData != null) {
            RecurringInvestmentManager.manageRecurringInvestmentSso(activity, recurringInvData.recurringInvestmentId(), recurringInvData.custAcctNumber());
        } else {
            Config.INSTANCE.showRecurringInvestmentPostTradeAds(false);
            RecurringInvestmentManager.createRecurringInvestmentSso(activity, conId);
        }
    }
}
