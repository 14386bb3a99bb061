/*
 * Posts system notifications under the fixed tag "NOTIFY" and records their ids in Config as one
 * string joined by FixUtils.GRP_SEP. cancelFyiAndAutologoutSystemNotifications later cancels each
 * recorded id under that tag and clears the record.
 */
package com.lannelor.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lannelor.shared.persistent.Config;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.Iterator;
import java.util.List;

import utils.S;
import utils.StringUtils;

public abstract class SystemNotificationUtils {

    public static void notify(NotificationManager mgr, int id, Notification notification) {
        if( mgr!= null) {
            mgr.notify("NOTIFY", id, notification );
        // An id is recorded only when a manager exists. The separator goes in only if the stored
        // string is non-empty: stored "5" plus id 7 gives "5", separator, "7".
        String notIds= BaseUtils.notNull(Config.INSTANCE.fyiSystemNotifyIds());
        if( notIds.length()> 0) {notIds+= FixUtils.GRP_SEP;}
        notIds+= id;
        Config.INSTANCE.fyiSystemNotifyIds(notIds);
        }
        else {S.err("null NotificationManager");}
    }

    public static void cancelFyiAndAutologoutSystemNotifications( Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);

        String ids = BaseUtils.notNull(Config.INSTANCE.fyiSystemNotifyIds());
        S.debug("fyiSystemNotifyIds: '" + ids + "'");
        // Empty pieces are skipped. An id that fails to parse or cancel is reported, and the loop
        // moves on to the next one.
        List idsList = StringUtils.split(ids, FixUtils.GRP_SEP);
        for(Iterator i= idsList.iterator(); i.hasNext();) {
            String idStr= (String)i.next();
            if(BaseUtils.isNotNull(idStr)) {
                try {
                    notificationManager.cancel("NOTIFY", Integer.parseInt(idStr));
                } catch(Exception e) {
                    S.err("Error cancelling FYI notifications with id="+idStr);
                }
            }
        }
        // The record is cleared even if some cancels failed, so those ids are not retried.
        Config.INSTANCE.fyiSystemNotifyIds("");
    }

}
