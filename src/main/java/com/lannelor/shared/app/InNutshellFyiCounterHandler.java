/*
 * Tracks a notification counter and decides when to open the bot screen after login or on server
 * request. Counter messages update m_count and refresh the notification provider. onLoggedIn
 * records whether this is a first login or a foreground reconnect, decides from the stored reset
 * time whether the session counts as a reconnect, and sends a subscribe request carrying that
 * flag. displayIBotIfNeeded consumes a pending request under m_lock. It drops the request after a
 * first login, after a foreground reconnect or on excluded activities, and opens it on a suitable
 * activity.
 */
package com.lannelor.shared.app;

import android.app.Activity;

import com.lannelor.shared.bulletin.ISkipBulletinDisplay;
import com.lannelor.shared.fyi.INotificationProvider;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import control.Control;

import messages.BaseMessage;
import messages.tags.FixTags;

import notify.InNutshellFyiCounterMessage;

import utils.DevOverrides;
import utils.IDevOverrides;
import utils.S;

public class InNutshellFyiCounterHandler {
    
    /**
     * Holds -1 until the first counter message arrives and again after clear(); it is written
     * outside m_lock.
     */
    public int m_count = -1;
    
    public boolean m_foregroundReconnect;
    public boolean m_displayIBot;
    public boolean m_userFirstLogin;
    /**
     * Guards the three flags above so that displayIBotIfNeeded reads and resets them as one step.
     */
    public final Object m_lock = new Object();
    
    public InNutshellFyiCounterHandler() {
        //no actions
    }
    
    public void inNutshellFyiCounterNotify(InNutshellFyiCounterMessage fyiMsg) {
        m_count = fyiMsg.count();
        updateCount();
        
        // The bot opens at once, on whatever activity is topmost, only when the message asks for
        // it and BaseClient.isRequiredShowIBkeyAdsForSms2ndFactor() is false.
        if (fyiMsg.showIBot() && ! BaseClient.instance().isRequiredShowIBkeyAdsForSms2ndFactor()) {
            Activity activity = SharedFactory.topMostActivity();
            displayIBotIfNeeded(activity, true);
        }
    }

    public boolean displayIBotIfNeeded(Activity activity) {
        return displayIBotIfNeeded(activity, false);
    }
    
    /**
     * With asap the request is marked pending first. A pending request is cancelled, together with
     * both login flags, on a first login, a foreground reconnect or an excluded activity. It stays
     * pending while there is no provider, no activity or an ISkipBulletinDisplay activity, so a
     * later call can open it. The provider is called outside the lock, and dev overrides can still
     * suppress the open after the flag was cleared, returning false.
     */
    public final boolean displayIBotIfNeeded(Activity activity, boolean asap) {
        boolean skipBulletinActivity = activity instanceof ISkipBulletinDisplay;
        boolean open = false;
        final INotificationProvider notificationProvider = SharedFactory.isFactorySet() ? SharedFactory.getNotificationProvider() : null;
        synchronized (m_lock) {
            if (asap) {
                m_displayIBot = true;
            }
            if (m_displayIBot && (m_userFirstLogin || m_foregroundReconnect || skipPopupActivity(activity))) {
                m_displayIBot = false;
                m_userFirstLogin = false;
                m_foregroundReconnect = false;
            }
            if (m_displayIBot && (notificationProvider != null) && (activity != null) && (!skipBulletinActivity)) {
                m_displayIBot = false;
                open = true;
            }
        }
        if (notificationProvider != null && open ) {
            DevOverrides overrides = IDevOverrides.INSTANCE;
            if (!overrides.overridesEnabled() || !overrides.suppressIBBotPopup()) {
                notificationProvider.openIBot(activity);
                return true;
            }
        }
        return false;
    }


    /**
     * Compares class names, not Class objects, against the two classes from the class provider; a
     * null activity or an unset factory is never skipped.
     */
    public final boolean skipPopupActivity(Activity activity) {
        boolean skip = false;
        if (activity != null && SharedFactory.isFactorySet()) {
            Class[] list = new Class[]{SharedFactory.getClassProvider().getOrderEditActivity(), SharedFactory.getClassProvider().getIBBotActivity()};
            for (int i = 0; i < list.length; i ++) {
                if (list[i].getName().equals(activity.getClass().getName())) {
                    skip = true;
                    break;
                }
            }
        }
        return skip;
    }
    

    /**
     * Does nothing while the factory or provider is missing; the provider is given only the
     * topmost activity, not the count.
     */
    public static void updateCount() {
        if (SharedFactory.isFactorySet()) {
            INotificationProvider notificationProvider = SharedFactory.getNotificationProvider();
            if (notificationProvider != null) {
                notificationProvider.updateInNutshellFyiCount(SharedFactory.topMostActivity());
            }
        }
    }


    public void clear() {
        m_count = -1;
        synchronized (m_lock) {
            m_displayIBot = false;
            m_userFirstLogin = false;
            m_foregroundReconnect = false;
        }
    }
    
    /**
     * Treats the session as new once more than fyiSessionTimeout seconds have passed since the
     * stored reset time; 0 selects the 3600-second default, and a negative value makes every call
     * a reconnect. With 3600 and a diff of 5,400,000 ms, which exceeds 3,600,000, the result is
     * false and the stored time moves to now. With a diff of 1,000,000 it stays a reconnect and
     * storage is untouched. Without storage the last time is 0, so a positive timeout always gives
     * a new session.
     */
    public final boolean isReconnect() {
        Control control = Control.instance();
        
        IUserPersistentStorage persistentStorage = UserPersistentStorage.instance();
        long lastLoginTime;
        if (persistentStorage != null) {
            lastLoginTime = persistentStorage.lastFyiResetTime();
        } else {
            S.warning("%% InNutshellFyiCounterHandler no UserPersistentStorage");
            lastLoginTime = 0;
        }
        
        long now = System.currentTimeMillis();
        long diff = now - lastLoginTime;
        int fyiSessionTimeout = (control.fyiSessionTimeout() == 0) ? 3600 : control.fyiSessionTimeout();
        boolean reconnecting = ! ((fyiSessionTimeout > 0) && (diff > (fyiSessionTimeout * 1000L)));
        S.log("lastLoginTime="+lastLoginTime+"; now="+now+"; diff="+diff+"; fyiSessionTimeout="+fyiSessionTimeout+"sec; " +
                " reconnecting=" + reconnecting);
        
        if (!reconnecting && persistentStorage != null) {
            persistentStorage.lastFyiResetTime(now);
        }
        return reconnecting;
    }

    public boolean onLoggedIn(boolean firstLogin) {
        boolean reconnect;
        synchronized (m_lock) {
            m_userFirstLogin = firstLogin;
            // True only when Control reports reconnecting and
            // AutoLogoutMgr.resetReconnectInBackground() returns false.
            m_foregroundReconnect = Control.instance().reconnecting() && ! AutoLogoutMgr.resetReconnectInBackground();
        }
        // Runs outside the lock and may move the stored reset time, so a second onLoggedIn right
        // after a new-session call reports a reconnect.
        reconnect = isReconnect();
        InNutshellFyiMessage msg = InNutshellFyiMessage.createInNutshellSubscribeRequest(reconnect);
        Control.instance().sendMessage(msg, null);
        return reconnect;
    }

    public int count() {
        return m_count;
    }

    public static class InNutshellFyiMessage extends BaseMessage {

        public InNutshellFyiMessage() {
            super("u");//MsgType.AMFIrequest
        }
        
        /**
         * Adds a request id plus a one-byte flag array, 1 for reconnect and 0 otherwise, under the
         * DATA_FLAGS_BASE64 tag.
         */
        public static InNutshellFyiMessage createInNutshellSubscribeRequest(boolean reconnect) {
            InNutshellFyiMessage message = new InNutshellFyiMessage();
            message.addRequestId();
            byte flags[] = new byte[1];
            flags[0] = (byte) (reconnect ? 1 : 0);
            message.add(FixTags.DATA_FLAGS_BASE64.mkTag(flags));
            return message;
        }
        
        /**
         * Adds sub-type "F" when the message is serialized, alongside the "u" type set in the
         * constructor.
         */
        @Override
        public void addExtra(StringBuffer sb) {
            FixTags.SUBMSG_TYPE.toStream(sb, "F");
        }
        
    }

}
