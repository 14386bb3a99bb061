/*
 * Owns one push table model and links its lifecycle to it. Subscribing and unsubscribing start and
 * stop the model's data, and binding and unbinding a fragment bind and unbind that fragment's
 * table. The subscription registers itself with SubscriptionMgr on construction.
 */
package com.lannelor.activity.raltara;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.raltara.ui.TwsPushTableModel;

import utils.S;

public class TwsPushListSubscription extends StatefullSubscription {
    public final TwsPushTableModel m_model = new TwsPushTableModel();

    public TwsPushListSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);

        SubscriptionMgr.setSubscription(this);
    }

    /**
     * The cast means only a TwsPushFragment may bind. bindTable also posts any pending task that
     * expands the restored row.
     */
    @Override
    public void preBind(IBaseFragment f) {
        super.preBind(f);

        ((TwsPushFragment)f).bindTable();
    }

    @Override
    public void postUnbind(IBaseFragment f) {
        super.postUnbind(f);

        ((TwsPushFragment)f).unbindTable();
    }

    @Override
    public void onSubscribe() {
        m_model.subscribeData();
        S.log("TwsPushListSubscription subscribed", true);
    }

    @Override
    public void onUnsubscribe() {
        m_model.unsubscribeData();
        S.log("TwsPushListSubscription un-subscribed", true);
    }

    public TwsPushTableModel model() {
        return m_model;
    }
}
