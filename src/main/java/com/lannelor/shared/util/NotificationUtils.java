/*
 * Posts app notifications through a chain of postIbKeyNotification overloads that resolve string
 * resources, pick an icon and a NotificationManager tag, wrap the intent in a PendingIntent and
 * end in postNotification. Key-style posts use the tag "KEY", and promotions use "PROMOTION" with
 * an id from the promo title's hash. Each posted promo title is kept in s_receivedPromo so
 * cancelPromotionNotification can rebuild the same tag and id later. Trace calls by argument
 * position, since a parameter's role often differs from its name.
 */
package com.lannelor.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import utils.S;

public abstract class NotificationUtils
{
    /**
     * Titles of promotions posted since the last cancelPromotionNotification; a title posted twice
     * is held once, and the set is emptied after cancelling.
     */
    public static final Set s_receivedPromo = new HashSet();

    /**
     * Resolves the text resource via L.getString and delegates; the next overload resolves the
     * title resource the same way.
     */
    public static void postIbKeyNotification(Application application,
                                             Intent intent,
                                             String title,
                                             String type,
                                             int title_1,
                                             int text,
                                             String tag)
    {
        postIbKeyNotification(application, intent, title, type, title_1, L.getString(text), tag);
    }

    public static void postIbKeyNotification(Application application,
                                             Intent intent,
                                             String title,
                                             String type,
                                             int title_1,
                                             String text,
                                             String tag)
    {
        postIbKeyNotification(application, intent, title, type, L.getString(title_1), text, tag);
    }

    public static void postIbKeyNotification(Application application,
                                             Intent intent,
                                             String title,
                                             String type,
                                             String title_1,
                                             String text,
                                             String tag)
    {
        // The icon is ic_impact_ib_key only when impactBuild() is true and globalTrader() is
        // false, otherwise ib_key_icon. The first String later becomes the notification id source
        // and the second the PendingIntent request-code seed.
        postIbKeyNotification(application, intent, title, type, (AllowedFeatures.impactBuild() &&
                !AllowedFeatures.globalTrader()) ? R.drawable.ic_impact_ib_key : R.drawable.ib_key_icon, title_1, text, tag);
    }

    /**
     * Posts under tag "KEY" with an empty intent; the id argument's hash is the notification id,
     * so different ids show side by side while a repeated id replaces the earlier one.
     */
    public static void postDebugNotification(String id, String title, String text)
    {
        Application application = SharedFactory.getTwsApp().instance();
        Intent intent = new Intent();
        NotificationUtils.postIbKeyNotification(application, intent, id, "debug",
                R.drawable.ib_icon, title, text, "debug");
    }

    /**
     * text ends up as the content title, custom as the content text, title identifies the promo
     * (notification id and request-code seed), and type is forwarded as the campaign_params value.
     */
    public static void postPromotionNotification(String text, String custom, String title, String type)
    {
        if (S.extLogEnabled())
        {
            // type is shown Base64-decoded with the default flags, and only when extended logging
            // is on.
            S.log(String.format("NotificationUtils.postPromotionNotification: %s->%s", title, new String(Base64.decode(type.getBytes(),
                    Base64.DEFAULT))));
        }
        // A title rejected here returns before anything is recorded or posted.
        if (!AppStartupParamsMgr.isPromoNotificationAllowed(title))
        {
            return;
        }
        Application application = SharedFactory.getTwsApp().instance();
        String package_name = application.getApplicationContext().getPackageName();
        // The promo opens the app's launch activity, carrying the campaign data in the intent's
        // data URI.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(package_name);
        String pushPromoAction = "null";
        // With no scheme or authority set, the URI is only a query, e.g.
        // ?push_type=P&campaign_params=C&pushPromoAction=null for title P and type C.
        Uri.Builder uri = new Uri.Builder();
        uri.appendQueryParameter("push_type", title);
        uri.appendQueryParameter("campaign_params", type);
        uri.appendQueryParameter("pushPromoAction", pushPromoAction);
        intent.setData(uri.build());
        // Recorded before posting so a later cancelPromotionNotification finds this title.
        s_receivedPromo.add(title);
        // Tag "PROMOTION" and id title.hashCode() must match what cancelPromotionNotification
        // recomputes.
        postIbKeyNotification(application, intent, "PROMOTION", title, title, R.drawable.ib_icon,
                text, custom, "promotionNotification");
    }

    /**
     * Recomputes tag "PROMOTION" and id title.hashCode() for each recorded title, cancels it, then
     * forgets all titles; an empty set cancels nothing.
     */
    public static void cancelPromotionNotification()
    {
        Application application = SharedFactory.getTwsApp().instance();
        NotificationManager m = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Iterator iterator = s_receivedPromo.iterator(); iterator.hasNext(); )
        {
            String title = (String) iterator.next();
            if (S.extLogEnabled())
            {
                S.log(String.format("NotificationUtils.cancelPromotion->%s", title));
            }
            m.cancel("PROMOTION", title.hashCode());
        }
        s_receivedPromo.clear();
    }

    /**
     * Fixes the NotificationManager tag to "KEY"; text supplies the notification id, title the
     * request-code seed, type the small icon, and text_1 and custom the content title and text.
     */
    public static void postIbKeyNotification(Application application,
                                             Intent intent,
                                             String text,
                                             String title,
                                             int type,
                                             String text_1,
                                             String custom,
                                             String tag)
    {
        postIbKeyNotification(application, intent, "KEY", text, title, type, text_1, custom, tag);
    }

    /**
     * notification_tag becomes the NotificationManager tag, id hashes to the notification id,
     * notification_id_seed hashes to the request code, title is the small icon, type and text are
     * the content title and text, and tag only prefixes the log line.
     */
    public static void postIbKeyNotification(Application application,
                                             Intent intent,
                                             String notification_tag,
                                             String id,
                                             String notification_id_seed,
                                             int title,
                                             String type,
                                             String text,
                                             String tag)
    {
        // An intent without extras logs its key list as null.
        Bundle bundle = intent.getExtras();
        Set keys = null;
        if (bundle != null)
        {
            keys = bundle.keySet();
        }
        LogUtils.logMessage((new StringBuilder()).append(tag).append(" intent.extras.keys=")
                .append(keys != null ? new ArrayList(keys) : null).toString());
        // Distinct seeds give distinct request codes, so PendingIntents for similar intents do not
        // collapse into one.
        int seed = notification_id_seed.hashCode();
        // An activity already on top is reused instead of stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action is always replaced with MAIN, whatever the caller set.
        intent.setAction("android.intent.action.MAIN");
        // Newer Android versions require FLAG_IMMUTABLE for PendingIntents.
        PendingIntent pending = PendingIntent.getActivity(application, seed, intent, PendingIntent.FLAG_IMMUTABLE);
        postNotification(application, notification_tag, id.hashCode(), title, type, text, pending);
    }

    /**
     * channel_id is used as the NotificationManager tag, notification_tag as the small icon, title
     * and tag as content title and text, and type as the tap action; the channel is always
     * "default".
     */
    public static void postNotification(Application application,
                                        String channel_id,
                                        int id,
                                        int notification_tag,
                                        String title,
                                        String tag,
                                        PendingIntent type)
    {
        String channel = "default";
        Notification notification = (new NotificationCompat.Builder(application,
                channel)).setSmallIcon(notification_tag).setContentTitle(title).setContentText(tag).
                setContentIntent(type).setWhen(System.currentTimeMillis()).setAutoCancel(true).
                setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS).build();
        NotificationManager m = (NotificationManager) application.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancelling first removes any notification already shown under this tag and id, so the
        // new one is posted afresh rather than updated in place.
        m.cancel(channel_id, id);
        m.notify(channel_id, id, notification);
    }

}
