/*
 * Handles the push side of IB Key two-factor login: registering the device for push messages and
 * turning incoming pushes into screens or system notifications. registerForPushIfNeeded runs push
 * registration at most once until clearPushRegistration re-arms the shared s_registerPush flag and
 * wipes the stored registration id and token data. Seamless login pushes go through
 * processIbKeySeamlessMessage, which opens the challenge screen directly when the app is in the
 * foreground and posts a notification otherwise. Preauth, customer-verification and general pushes
 * arrive as JSONObjects, have their fields read by the process methods and are handed to the
 * matching send method, which builds the intent and posts it.
 */
package com.lannelor.ibkey;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.push.PushRegistrationManager;
import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.SstAccessController;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.LogUtils;
import com.lannelor.shared.util.NotificationUtils;
import com.connection.util.BaseUtils;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import control.AllowedFeatures;
import control.Control;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public abstract class IbKeyPushManager {

    // a seamless push arriving within this time after the last SDSA challenge is ignored
    public static final long DOUBLE_CHALLENGE_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    /**
     * True while registration is still pending; the atomic check-and-clear in
     * registerForPushIfNeeded lets only one concurrent caller start registration.
     */
    public static AtomicBoolean    s_registerPush = new AtomicBoolean(true);

    public static void registerForPushIfNeeded() {
        // Both early returns happen before the flag is touched, so a call refused here or for
        // concurrent activation leaves it true and a later call can still register.
        if (!AllowedFeatures.twoFactorAllowed()) {
            S.warning("IbKeyPushManager.registerForPushIfNeeded: no needed, 2-nd Factor is restricted");
            return;
        }

        // This accessor is captured by the callback and used in onOk to store the new registration
        // id.
        final IBKeyPlatformAccessor pa = new IBKeyPlatformAccessor( SharedFactory.getTwsApp().instance() );
        if (pa.isIbKeyActivatedConcurrently()) {
            S.warning("IbKeyPushManager.registerForPushIfNeeded: no needed, IBKey configured concurrently");
            return;
        }

        // Swaps the flag to false and reads its old value in one step; only a true old value
        // starts registration, and every later call skips this block until clearPushRegistration
        // sets it back.
        if (s_registerPush.getAndSet( false)) {
            if (Config.INSTANCE.raltaRaDebugInNotificationBar()) {
                NotificationUtils.postDebugNotification("registerForPushIfNeeded", "registerForPushIfNeeded", "registerForPushIfNeeded...");
            }

            PushRegistrationManager.instance().register( new PushRegistrationManager.IRegistrationProcessor() {
                @Override
                public void onOk(PushRegistrationManager.RegistrationResult result) {
                    boolean isNewRegistered = result.isNewlyRegistered();
                    String registrationId = result.registrationId();
                    // A fresh accessor reads the previously stored id so it can be compared with
                    // the one just returned.
                    String storedId = new IBKeyPlatformAccessor( SharedFactory.getTwsApp().instance() ).fetchPrefStringValue( "GcmRegistrationId");

                    if (Config.INSTANCE.raltaRaDebugInNotificationBar()) {
                        NotificationUtils.postDebugNotification("registerForPushIfNeeded", "register OK. new=" + isNewRegistered, "id=" + registrationId );
                    }

                    if (IbKeyBaseTransactionModel.moreLogs()) {
                        S.log(String.format( "IbKeyPushManager.registerForPushIfNeeded.onOk() isNewlyRegistered=%s; registrationId=%s, stored registrationId=%s",
                                isNewRegistered, registrationId, storedId ), true);
                    }

                    // The id is written only when registration is new or the id changed; an
                    // unchanged id is left as it is.
                    if (isNewRegistered || !BaseUtils.equals(registrationId, storedId)) {
                        pa.storePrefStringValue("GcmRegistrationId", registrationId);
                    }
                }
                @Override
                public void onError(String message) {
                    S.err("IbKeyPushManager.registerForGcmService.error() " + message);
                }
                @Override
                public String toString() {
                    return "IbKeyPushManager_processor";
                }
            });
        }
    }

    public static void clearPushRegistration() {
        // Re-arms registration so the next registerForPushIfNeeded call registers again; the old
        // value is not needed.
        s_registerPush.getAndSet(true);

        final BaseClient client = BaseClient.instance();
        SstAccessController sstAccessController = client.sstAccessController();
        // Token data is cleared only when initial token data can be loaded.
        if (sstAccessController.loadInitialTokenData() != null) {
            sstAccessController.clearTokenData();
        }

        final IBKeyPlatformAccessor pa = new IBKeyPlatformAccessor( SharedFactory.getTwsApp().instance() );
        // Storing null removes the saved id, so onOk after the next registration compares against
        // the cleared value.
        pa.storePrefStringValue("GcmRegistrationId", null);
    }

    public static void processIbKeySeamlessMessage( String authUrl) {
        LogUtils.logMessage("processIbKeySeamlessMessage() authUrl=" + authUrl);
        if (IbKeyBaseTransactionModel.isIbKeyActivated()) {
            // app is running in the foreground: open the challenge immediately instead of posting a notification
            BaseTwsPlatform twsPlatform = BaseTwsPlatform.twsPlatform();
            // All three conditions must hold to open the screen directly; a missing or
            // uninitialized platform, or background mode, posts a notification instead.
            if ( (twsPlatform != null) && twsPlatform.isInitialized() && !BaseTwsPlatform.isInBackgroundMode()) {
                // skip the push if an SDSA challenge was issued very recently
                final Control control = Control.instance();
                final String lastChallenge = control.lastSdsaChallenge();
                if (BaseUtils.isNotNull(lastChallenge)) {
                    final long lastTime = control.lastSdsaChallengeTime();
                    final long passed = System.currentTimeMillis() - lastTime;
                    S.warning("processIbKeySeamlessMessage() lastSdsaChallenge=" + lastChallenge + "; passed=" + passed );
                    // Example: a challenge recorded 3000 ms ago gives passed=3000 < 5000, so the
                    // push is dropped; at 6000 ms the screen opens. With no recorded challenge the
                    // check is skipped.
                    if (passed < DOUBLE_CHALLENGE_TIMEOUT) {
                        S.warning(" DOUBLE_CHALLENGE passed=" + passed + "; ignoring seamless");
                        return;
                    }
                }

                openIbKeyChallengeScreen(authUrl);
            } else {
                sendIbKeyChallengeSystemNotify(authUrl);
            }
        } else {
            LogUtils.logError("Seamless Push arrived but DSA (IB Key) is not activated. This Push is ignored.", null);
        }
    }

    public static void processIbKeyPreauth(JSONObject jsonObject) {
        LogUtils.logMessage("processIbKeyPreauth() jsonObject=" + jsonObject);

        try {
            // getString throws JSONException when a key is missing; the catch below logs it and no
            // notification is posted.
            String amount = jsonObject.getString("debitcard.AMOUNT");
            String currency = jsonObject.getString("debitcard.CURRENCY");
            String merchant = jsonObject.getString("debitcard.MERCHANT_NAME");
            String prn = jsonObject.getString("debitcard.PRN");
            String timeSent = jsonObject.getString("debitcard.TIME_SENT");
            LogUtils.logMessage("amount=" + amount + "; currency=" + currency + "; merchant=" + merchant + "; prn=" + prn + "; timeSent=" + timeSent);

            sendIbKeyDebitCardSystemNotify(merchant, currency, amount, prn, timeSent);
        } catch (Exception e) {
            LogUtils.logError("error in processIbKeyPreauth : " + e, e);
        }
    }

    public static void processIbKeyCustomerVerification(JSONObject jsonObject) {
        LogUtils.logMessage("processIbKeyCustomerVerification() jsonObject=" + jsonObject);

        try {
            // As with preauth, any missing field or other exception ends in the log and no
            // notification.
            String timestampForHash = jsonObject.getString("custVerify.timestampForHash");
            String userId = jsonObject.getString("custVerify.user_id");
            String custVerifyCode = jsonObject.getString("custVerify.custVerifyCode");

            LogUtils.logMessage(" custVerifyCode=" + custVerifyCode + " timestampForHash=" + timestampForHash + " userId=" + userId);

            sendIbKeyCustomerVerificationSystemNotify(timestampForHash, userId, custVerifyCode);
        } catch (Exception e) {
            LogUtils.logError("error in processIbKeyCustomerVerification : " + e, e);
        }
    }

    public static void processGeneralMessage( JSONObject jsonObject, String title) {
        LogUtils.logMessage("processGeneralMessage() jsonObject=" + jsonObject);

        try {
            Application context = SharedFactory.getTwsApp().instance();
            String packageName = context.getApplicationContext().getPackageName();
            // The package's launch intent, so tapping the notification opens the app's main entry.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            // Only JSONException is caught here, so a missing key is logged while other exceptions
            // reach the caller.
            String message = jsonObject.getString( "genericmessage.generic_message");

            // The message text is passed both in the position other calls use for the notification
            // id and as the body.
            NotificationUtils.postIbKeyNotification(context, launchIntent, "IbKeyCustomerVerificationNotificationId", message, title, message, "processGeneralMessage");

        } catch (JSONException e) {
            LogUtils.logError("error in processGeneralMessage : " + e, e);
        }
    }

    public static void sendIbKeyCustomerVerificationSystemNotify(String timestampForHash, String userId, String custVerifyCode) {

        final Application context = SharedFactory.getTwsApp().instance();

        Class<?> activityClass = SharedFactory.getClassProvider().getIbKeyCustomerVerificationActivity();

        // The three verification values travel as one Bundle under a single extra for the
        // verification activity to read.
        Bundle b = new Bundle();
        b.putString("custVerifyCode", custVerifyCode);
        b.putString("timestampForHash", timestampForHash);
        b.putString("userId", userId);

        Intent intent = new Intent(context, activityClass);
        intent.putExtra("com.lannelor.customer_verification.params", b);

        // Current time in milliseconds as the id, so each verification push gets its own
        // notification unless two arrive in the same millisecond.
        String notificationId = Long.toString(System.currentTimeMillis());

        // The verification code is formatted into the tap text so the user sees it before opening
        // the screen.
        String tapMessage = L.getString(R.string.TAP_MESSAGE_TO_VERIFY, custVerifyCode);

        NotificationUtils.postIbKeyNotification(context, intent, "IbKeyCustomerVerificationNotificationId", notificationId, R.string.VERIFICATION_RECEIVED, tapMessage, "sendIbKeyCustomerVerificationSystemNotify");

    }

    public static void sendIbKeyDebitCardSystemNotify(String merchant, String currency, String amount, String prn, String timeSent) {
        final Application context = SharedFactory.getTwsApp().instance();

        // The class provider builds the preauth intent itself from the card fields, unlike the
        // other send methods, which build theirs here.
        final Intent intent = SharedFactory.getClassProvider().getIbKeyDebitCardPushPreauthActivity(context, prn, merchant, amount, currency);

        // unique notification id so that several preauth notifications can be opened one by one
        String notId = merchant + currency + amount + prn + timeSent;
        NotificationUtils.postIbKeyNotification(context, intent, "IbKeyCardPreauthNotificationId", notId, R.string.AUTHORIZE_TRANSACTION, R.string.AUTHORIZE_TRANSACTION_DETAILS, "sendIbKeyDebitCardSystemNotify");
    }

    public static void sendIbKeyChallengeSystemNotify(String authUrl) {
        final Application context = SharedFactory.getTwsApp().instance();

        final Class<?> activityClass = SharedFactory.getClassProvider().getIbKeyChallengeActivitySingleInstance();

        Intent i = new Intent(context, activityClass);
        // Same auth URL and timestamp extras as openIbKeyChallengeScreen, so the challenge
        // activity receives the same data whether opened directly or from the notification.
        i.putExtra("com.lannelor.auth.seamless.auth_url", authUrl);
        i.putExtra("com.lannelor.auth.seamless.notification_time", System.currentTimeMillis());

        // The auth URL fills the id position, so repeated pushes with the same URL share one
        // notification id.
        NotificationUtils.postIbKeyNotification(context, i, "IbKeyNotificationId", authUrl, R.string.LOGIN, R.string.TAP_MESSAGE_TO_COMPLETE_AUTHENTICATION, "sendIbKeyChallengeSystemNotify");
    }

    public static void openIbKeyChallengeScreen(String authUrl) {
        try {
            final Context context = SharedFactory.getTwsApp().instance();
            final Class<?> activityClass = SharedFactory.getClassProvider().getIbKeyChallengeActivitySingleInstance();
            Intent activityIntent = new Intent(context, activityClass);
            activityIntent.putExtra("com.lannelor.auth.seamless.auth_url", authUrl);
            activityIntent.putExtra("com.lannelor.auth.seamless.notification_time", System.currentTimeMillis());

            // Starting an activity from the application context rather than an Activity requires
            // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.setAction(Intent.ACTION_MAIN);
            // Any failure to start the activity is logged and swallowed, so a foreground seamless
            // push then shows nothing.
            context.startActivity(activityIntent);
        } catch (Exception e) {
            LogUtils.logError("Couldn't start IbKeyChallengeActivity " + e, e);
        }
    }
}
