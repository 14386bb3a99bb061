package com.lannelor.shared.activity.base;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import utils.NamedLogger;
import utils.S;

/**
 * This class connecting parent subscriber with an attachable object that it builded on. I.e. grid. And it's purpose is deliver events of activity such as .bind etc.
 */

public abstract class ChildSubscription {

    public final ILog m_logger;

    public Object m_key;
    public Object m_params;
    public boolean m_subscribed;
    public boolean m_parentSubscribed;

    {
        // Instance initializer runs before subclass fields are set, so loggerName() must not
        // depend on them.
        m_logger = new NamedLogger(loggerName() + "@" + hashCode());
    }

    public abstract String loggerName();

    public abstract void bind(Activity activity);

    public void bind(IBaseFragment fragment) {

    }

    public abstract void doSubscribe();

    public abstract void doUnSubscribe(Object key);

    public abstract void unbind(Activity activity);

    public void unbind(IBaseFragment fragment) {

    }

    public void subscribe(Object key, Object params) {
        // key is not valid
        if (key == null) {
            return;
        }

        // new key equal to the current and we are subscribed to it
        if (BaseUtils.equals(key, m_key) && m_subscribed) {
            return;
        }

        // The key is stored even while the parent is unsubscribed, so onParentSubscribe can replay
        // it later.
        m_key = key;
        m_params = params;

        // forward to child only after it was subscribed on parent level
        if (m_parentSubscribed) {
            // subscribe on child level
            m_subscribed = true;
            doSubscribe();
        }
    }

    public void unsubscribe(Object key) {
        unsubscribe(key, false);
    }

    public void unsubscribe(Object key, boolean force) {

        // A forced unsubscribe drops the stored key and params, so a later parent subscribe won't
        // resubscribe.
        if (force) {
            m_key = null;
            m_params = null;
        }

        // attempt to unsubscibre from non subscribed item
        if (!m_subscribed) {
            return;
        }

        // A mismatched key is only reported; doUnSubscribe still receives the caller's key, not
        // the stored one.
        if (!force && !BaseUtils.equals(key, m_key)) {
            S.err("Attempt to unsubscribe with wrong key! Curr:" + m_key + " uns:" + key);
        }

        // forward key to children that are registered on this level
        doUnSubscribe(key);
        m_subscribed = false;
    }

    public void onParentSubscribe() {
        m_parentSubscribed = true;
        // resubscribe with the stored key
        subscribe(m_key, m_params);
    }

    public void onParentUnsubscribe() {
        m_parentSubscribed = false;
        // forward unsub key to child children
        unsubscribe(m_key);
    }

    public Object key() {
        return m_key;
    }

    public void key(Object key, Object params) {
        m_key = key;
        m_params = params;
    }

    public Object params() {
        return m_params;
    }

    public final ILog logger() {
        return m_logger;
    }

    public boolean subscribed() {
        return m_subscribed;
    }

}
