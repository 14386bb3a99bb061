package com.lannelor.shared.control;

import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import control.BaseTelemetryManager;
import control.LoginTelemetryManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.S;

public class ALoginTelemetryManager extends LoginTelemetryManager {

	// ****************************************************************************************************
	// **** Member data

	/**
	 * used for the "sstm" (session start time) field of the REST data, reported to telemetry.
	 */
	public long m_preAuthSessionStartTime;

	public ALoginTelemetryManager(String debugPrefix) {
		super(debugPrefix);
	}

	public ALoginTelemetryManager() {
		super("ALoginTelemetryManager.");
	}

	// ****************************************************************************************************
	// **** Overriding methods of class LoginTelemetryManager

	@Override
	public boolean isPaperTrading() { return Config.INSTANCE.isPaperTrading(); }

	@Override
	public String preLoginSid() {
		String adid = Config.INSTANCE.adid();
		boolean isNotNull = BaseUtils.isNotNull(adid);
		// The id is the ad id plus a space plus the session start in seconds, for example "abc
		// 1700000000"; with no ad id there is no pre-login id at all.
		return isNotNull ? adid + ' ' + preAuthSstm() : null;
	}

	@Override
	public String adsDeviceId() {
		return BaseUtils.notNull(Config.INSTANCE.adid());
	}

	@Override
	public void firebaseNewTokenRest() {
		String endPointUrl = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()).getEndpointUrl();
		sendFCMTokenRestTelemetry(endPointUrl);
	}

	@Override
	public void welcomeScreenOpenedRest() {
		sendWelcomeRestTelemetry("ImpactWelcomeScreen", "open", "welcome screen opened");
	}

	@Override
	public void signUpButtonClickedRest() {
		sendWelcomeRestTelemetry("ImpactWelcomeScreen^SignUpBtn", "click", "signup clicked");
	}

	@Override
	public void carouselInteractedRest() {
		sendWelcomeRestTelemetry("ImpactCarousel", "interaction", "interaction with carousel");
	}

	@Override
	public void promotionNotificationTappedRest(String data) {
		sendPromotionRestTelemetry(data);
	}

	@Override
	public void sendIbKeyPinMessage(boolean isNumeric) {
		// The JSON is built on the telemetry executor; sendRestTelemetry queues once more before
		// the upload.
		BaseTelemetryManager.execute(() -> {
			try {
				JSONObject detailsJson = new JSONObject();
				detailsJson.put("pin_type", isNumeric? "numeric" : "alphabetic");
				JSONObject dataJson = new JSONObject()
						.put("a", "IbKeyPinType")
						.put("c", "IbKeyScreen")
						.put("details", detailsJson);
				sendRestTelemetry(dataJson, "PIN numeric/alphabetic");
			} catch (JSONException e) {
				LOG.err("sendWelcomeRestTelemetry:FAILED to create telemetry JSON about IBKey PIN type telemetry.", e);
			}
		});
	}

	@Override
	public String getCurrentAppLang() {
		return LanguageManager.getCurrentAppLang();
	}

	@Override
	public void loginClickedRest() {
		sendWelcomeRestTelemetry("ImpactWelcomeScreen^LoginBtn", "click", "login clicked");
	}

	// *************************************************************************************************
	// ***** helper methods
	
	/**
	 * The "info" section is sent only once per app run.
	 */
	public static boolean s_infoSectionSent;

	/**
	 * @return the Info section for the REST telemetry that may be send before authentication
	 */
	public final JSONObject createRestInfoSection() throws JSONException {
		BaseDeviceInfo deviceInfo = BaseDeviceInfo.instance();
		JSONArray abFsValues = new JSONArray();
		// Sent at most once per app run; s_infoSectionSent is set by createRestJson after this
		// section is attached.
		return new JSONObject()
			.put("prod", 0)
			.put("lang", LanguageManager.getCurrentAppLang()) // App selected language.
			.put("device", deviceName()) // user's mobile device.
			.put("version", deviceInfo.buildId()) // software version.
			.put("pre_login", true) // Pre authentication
			.put("ab_fs", abFsValues)
			.put("new_user", BaseTwsPlatform.upgradeState()==BaseTwsPlatform.UpgradeState.NEW_USER)
		;
	}

	/**
	 * send a welcome flow telemetry REST message
	 */
	public final void sendWelcomeRestTelemetry(final String category, final String action, final String debugName) {
		BaseTelemetryManager.execute(() -> {
			try {
				JSONObject dataJson = new JSONObject()
						.put("a", action) // the telemetry message
						.put("c", category); // category
				sendRestTelemetry(dataJson, debugName);
			} catch (JSONException e) {
				LOG.err("sendWelcomeRestTelemetry:FAILED to create telemetry JSON about "+debugName+" telemetry.", e);
			}
		});
	}

	public final void sendFCMTokenRestTelemetry(final String endPointUrl) {
		// The FCM endpoint is dropped entirely when promotion notifications are not allowed;
		// nothing is queued to send later.
		if (!AppStartupParamsMgr.isPromoNotificationAllowed(null)) {
			S.log("sendFCMTokenRestTelemetry:DROPPED , because it is not allowed.", true);
			return;
		}

		try {
			JSONObject dataJson = new JSONObject().put("a", "push_report").put("push_endpoint", endPointUrl);
			// This is the only message here sent with the flush flag set to true.
			sendRestTelemetry(dataJson, "FCM (GCM) Token id reporting", true);
		} catch (JSONException e) {
			LOG.err("sendFCMTokenRestTelemetry:FAILED to create telemetry JSON about FCM (GCM) Token id.", e);
		}
	}

	public final void sendPromotionRestTelemetry(final String action) {
		try {
			JSONObject dataJson = new JSONObject().put("a", action);
			sendRestTelemetry(dataJson, "Promotion Notification tapped");
		} catch (JSONException e) {
			LOG.err("sendPromotionRestTelemetry:FAILED to create telemetry JSON about Promotion Notification tapped.", e);
		}
	}

	/**
	 * @param dataJson - the {a:.., c:...} section that generally tell WHAT happen (the telemetry message)
	 * @param debugName - name of the message used in the error log
	 * @param flushTelemetry - passed on to the upload
	 */
	@Override
	public void sendRestTelemetry(final JSONObject dataJson, final String debugName, final boolean flushTelemetry) {
		// Wrapping and upload run on the telemetry executor, so a JSON failure is only logged and
		// never reaches the caller.
		BaseTelemetryManager.execute(() -> {
			try {
				JSONObject completeJson = createRestJson(dataJson);
				uploadToRestImpl(completeJson, Config.INSTANCE.adid(), flushTelemetry);
			} catch (JSONException e) {
				LOG.err("sendRestTelemetry:FAILED , debugName="+debugName+" , dataJson="+dataJson, e);
			}
		});
	}

	/**
	 * Create a JSON for telemetry REST service
	 * @param dataJson - the {a:.., c:...} section that generally tell WHAT happen (the telemetry message)
	 * @return JSONObject , containing the dataJson , and all other "wrappers" , like "info"
	 * @throws JSONException
	 */
	public final JSONObject createRestJson(JSONObject dataJson) throws JSONException {
		// update the timestamp of this stuff
		dataJson.put("t", String.valueOf(System.currentTimeMillis()));
		// create a message for telemetry
		JSONObject completeJson = new JSONObject()
			.put("user", Config.INSTANCE.adid())
			.put("sstm", preAuthSstm())
			.put("data", dataJson);
		// add the info section
		if (!s_infoSectionSent) {
			// Static flag: the first message from any instance in this run carries "info", and
			// later ones skip it; it is never reset here.
			completeJson.put("info", createRestInfoSection());
			s_infoSectionSent = true;
		}
		return completeJson;
	}
	
	public final long preAuthSstm() {
		// Lazily fixes the session start, in seconds, on first use; later calls return the same
		// value, so every message from this instance shares one "sstm".
		if (S.isNull(m_preAuthSessionStartTime)) m_preAuthSessionStartTime = System.currentTimeMillis()/1000L;
		return m_preAuthSessionStartTime;
	}
		
}
