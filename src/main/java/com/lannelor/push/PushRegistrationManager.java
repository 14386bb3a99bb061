package com.lannelor.push;

import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.S;

/**
 * Gets the device's cloud messages registration id and hands it to the processors that ask for it.
 */
public class PushRegistrationManager {
    private static final PushRegistrationManager s_instance = new PushRegistrationManager();

    public static PushRegistrationManager instance() {
        return s_instance;
    }

    public static boolean isGooglePlayServicesAvailable() {
        return ((ADeviceInfo) BaseDeviceInfo.instance()).checkPlayServices();
    }

    /** The app's own push service runs only when enabled in the developer settings */
    public static boolean isRaltaRaAllowedToStart() {
        return Config.INSTANCE.raltaRaEnabledByDev();
    }

    /** @return the payload as JSON, null when it is not JSON */
    public static JSONObject parseJson(String payload) {
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The auth URL of a seamless push payload, under the key the IBKey server uses for it; null if none */
    public static String getAuthUrl(JSONObject payload) {
        return payload.optString("AUTH_URL", null);
    }

    public void register(final IRegistrationProcessor processor) {
        S.log("PushRegistrationManager.register " + processor, true);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && BaseUtils.isNotNull(task.getResult())) {
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    String storedId = storage != null ? storage.getGcmRegistrationId() : null;
                    processor.onOk(new RegistrationResult(task.getResult(), !BaseUtils.equals(task.getResult(), storedId)));
                } else {
                    processor.onError("Push registration failed: " + task.getException());
                }
            });
        } catch (Exception e) {
            processor.onError("Push registration failed: " + e);
        }
    }

    public interface IRegistrationProcessor {
        void onOk(RegistrationResult result);

        void onError(String error);
    }

    public static class RegistrationResult {
        private final String m_registrationId;
        private final boolean m_newlyRegistered;

        public RegistrationResult(String registrationId, boolean newlyRegistered) {
            m_registrationId = registrationId;
            m_newlyRegistered = newlyRegistered;
        }

        public String registrationId() {
            return m_registrationId;
        }

        public boolean isNewlyRegistered() {
            return m_newlyRegistered;
        }
    }
}
