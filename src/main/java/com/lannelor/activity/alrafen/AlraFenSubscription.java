package com.lannelor.activity.alrafen;

import android.content.Context;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.alrafen.AlraFenSubscriptionLogic;
import com.lannelor.shared.activity.alrafen.AlraFenTableModel;
import com.lannelor.shared.activity.alrafen.IAlraFenSubscription;
import com.lannelor.shared.util.TwsThemeUtils;

import orders.OrderRulesResponse;

/**
 * Instances of this class are linked to certain book trader activity
 * classes while host activity is up and running. Such subscriptions can be used
 * to store state and listeners related to some requested pieces of data, that
 * should not be re-created in case of host activity's UI is re-created,
 * orientation changing, etc.
 */
public abstract class AlraFenSubscription extends StatefullSubscription implements IAlraFenSubscription {
    public final AlraFenSubscriptionLogic m_logic;

    public AlraFenSubscription(BaseSubscription.SubscriptionKey key, String key1) {
        super(key);
        m_logic = new AlraFenSubscriptionLogic(this, this, key1);
    }

    @Override
    public void onSubscribe() {
        // Starting the model's data feed and registering with SubscriptionMgr both happen on
        // subscribe; unsubscribe stops only the data feed.
        logger().log(".onSubscribe", true);
        m_logic.model().subscribeData();
        SubscriptionMgr.setSubscription(AlraFenSubscription.this);
    }

    @Override
    public void onUnsubscribe() {
        logger().log(".onUnsubscribe", true);
        m_logic.model().unsubscribeData();
    }

    /**
     * Null means no theme has been seen yet, so the first bind always resubscribes. After that the
     * model is resubscribed only when the dark/light theme changes, because the model's data
     * depends on the theme.
     */
    public Boolean m_lastThemeIsDark = null;

    @Override
    public void preBind(IBaseFragment fragment) {
        super.preBind(fragment);
        Context context = fragment.getFragment().getContext();
        // The fragment may have no context when detached; the theme check is then skipped and the
        // stored theme left as it was.
        if (context != null) {
            // resubscribe the model on theme change.
            boolean darkTheme = TwsThemeUtils.isDarkTheme(context);
            if (m_lastThemeIsDark == null || darkTheme != m_lastThemeIsDark) {
                resubscribe();
                // The theme is recorded only after resubscribing, so a later bind with the same
                // theme does not resubscribe again.
                m_lastThemeIsDark = Boolean.valueOf(darkTheme);
            }
        }
    }



    /**
     * This method is executed when some host activity is starting and by this
     * moment it already bound to this subscription.
     *
     * @param activity Instance of Activity class bound to subscription.
     */
    public void preBind(BaseActivity activity) {
        super.preBind(activity);



        if (activity != null) {
            // resubscribe the model on theme change.
            boolean darkTheme = TwsThemeUtils.isDarkTheme(activity);
            if (m_lastThemeIsDark == null || darkTheme != m_lastThemeIsDark) {
                resubscribe();
                m_lastThemeIsDark = Boolean.valueOf(darkTheme);
            }
        }


    }


    @Override
    public void lastMovement(long accountLastMovement) {
        m_logic.lastMovement(accountLastMovement);
    }

    @Override
    public long lastMovement() {
        return m_logic.lastMovement();
    }


    @Override
    public NonModalHourglassState hourglassState() {
        return m_logic.hourglassState();
    }

    @Override
    public SyncMessageState errorMessageState() {
        return m_logic.errorMessageState();
    }

    @Override
    public AlraFenSubscriptionLogic.CancelConfirmation cancelConfirmationState() {
        return m_logic.cancelConfirmationState();
    }

    @Override
    public AlraFenTableModel model() {
        return m_logic.model();
    }

    public void cleanupModel() {
        m_logic.model().cleanup();
    }

    public OrderRulesResponse orderRules() {
        return m_logic.model().logic().orderRules();
    }

    public void resubscribeOrderRules()
     {
        m_logic.model().resubscribeOrderRules();
    }
    @Override
    public StatefullSubscription statefullSubscription() {
        // Returns this object as the stateful subscription the shared interface expects.
        return AlraFenSubscription.this;
    }

    @Override
    public Runnable finishActivityTask() {
        return FINISH_ACTIVITY_TASK;
    }
}
