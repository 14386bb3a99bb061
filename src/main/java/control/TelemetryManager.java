/*
 * Turns app events (screen open and close, touches, login and logout, web-app actions, compliance
 * and misc reports) into compact JSON telemetry and sends it with control().sendMessage, holding
 * messages in a queue until isReadyToSendIntoAuthChannel() allows sending. Most public entry
 * points check m_enabled and the mobile-telemetry feature, then call sendEventInternal, which
 * fills keys "a", "c", "f" and "i" and passes the object to executeTelemetryTask. translateCompDef
 * shortens component descriptions: the first use sends "id:description", and later uses send only
 * the id. The map and counter behind this are shared state that reset() clears together with the
 * queue and the error flag. For each Window, resume adds a 1x1 touch-watching overlay and pause
 * removes it, and whether an overlay was found decides whether a close event is sent.
 */
package control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;
import command.INotTrackableCommand;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import messages.MessageProxy;
import messages.tags.FixTag;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telemetry.ITelemetryOptionalInfoProvider;
import telemetry.TelemetryAppComponent;
import telemetry.TelemetryConstants;
import telemetry.TelemetryDataMessage;
import telemetry.TelemetryUtils;

import utils.CoreSettings;
import utils.FeaturesHelper;
import utils.IDevOverrides;
import utils.PairData;
import utils.S;
import utils.StringsPairData;

public class TelemetryManager extends BaseTelemetryManager
{
    /**
     * Adapts an activity, fragment or dialog fragment to what sendOpenCloseEvent needs: a
     * component name, an optional feature tag and optional contract info.
     */
    public abstract static class Wrapper
    {
        public Wrapper(Object componentObject, TelemetryAppComponent component)
        {
            m_componentObject = componentObject;
            m_component = component;
        }

        public abstract ContractSelectedParcelable getOptionalInfo();
        public abstract String getFeatureName();

        /**
         * TradeWorldwide gets a fixed name. Every other component is named by
         * TelemetryUtils.getClassDescription of the wrapped object, and that name is what
         * translateCompDef later numbers.
         */
        public final String getComponentName()
        {
            switch (m_component)
            {
                case TradeWorldwide:
                    return "tradeWorldwideView";
                default:
                    return TelemetryUtils.getClassDescription(m_componentObject);
            }
        }

        public final Object getComponentObject()
        {
            return m_componentObject;
        }

        public final Object m_componentObject;
        public final TelemetryAppComponent m_component;
    }

    public static class DialogFragmentWrapper extends Wrapper
    {
        /**
         * Always uses TelemetryAppComponent.Empty, so getComponentName falls through to the class
         * description of the dialog fragment.
         */
        public DialogFragmentWrapper(DialogFragment componentObject)
        {
            super(componentObject, TelemetryAppComponent.Empty);
        }

        @Override
        public String getFeatureName()
        {
            // Expects the fragment to have a dialog with a window. onResumeDialogFragment and
            // onPauseFragment(DialogFragment) check both before they build this wrapper.
            DialogFragment fragment = ((DialogFragment) getComponentObject());
            // The feature name is whatever object was tagged under R.integer.feature_key on the
            // root view. A missing tag gives null, and sendOpenCloseEvent then sends no "f" key.
            Object val = fragment.getDialog().getWindow().getDecorView().getRootView().getTag(R.integer.feature_key);
            return val == null ? null : val.toString();
        }

        @Override
        public ContractSelectedParcelable getOptionalInfo()
        {
            // Contract info comes only from a host activity that implements
            // ITelemetryOptionalInfoProvider. Any other host gives null, and sendEventInternal
            // then leaves out the "i" key.
            Object activity = ((DialogFragment) getComponentObject()).getActivity();
            if (activity instanceof ITelemetryOptionalInfoProvider)
            {
                ITelemetryOptionalInfoProvider activityProvider = (ITelemetryOptionalInfoProvider) activity;
                return activityProvider.getOptionalInfo();
            }

            return null;
        }
    }

    public static class ActivityWrapper extends Wrapper
    {
        public ActivityWrapper(Activity componentObject, TelemetryAppComponent component)
        {
            super(componentObject, component);
        }

        @Override
        public String getFeatureName()
        {
            Activity activity = ((Activity)getComponentObject());
            Object val = activity.getWindow().getDecorView().getRootView().getTag(R.integer.feature_key);
            return val == null ? null : val.toString();
        }

        @Override
        public ContractSelectedParcelable getOptionalInfo()
        {
            Object activity = getComponentObject();
            if (activity instanceof ITelemetryOptionalInfoProvider)
            {
                ITelemetryOptionalInfoProvider activityProvider = (ITelemetryOptionalInfoProvider) activity;
                return activityProvider.getOptionalInfo();
            }

            return null;
        }
    }

    public static class FragmentWrapper extends Wrapper
    {
        public FragmentWrapper(Fragment componentObject, TelemetryAppComponent component)
        {
            super(componentObject, component);
        }

        @Override
        public String getFeatureName()
        {
            Object val = null;
            // A detached fragment has no activity, so the feature name stays null instead of
            // failing on a missing window.
            if(((Fragment)getComponentObject()).getActivity() != null)
            {
               val = ((Fragment)getComponentObject()).getActivity().getWindow().getDecorView().getRootView().getTag(R.integer.feature_key);
            }
            return val == null ? null : val.toString();
        }

        @Override
        public ContractSelectedParcelable getOptionalInfo()
        {
            // An instanceof test on a null activity is false, so a detached fragment returns null
            // here as well.
            Object activity = ((Fragment) getComponentObject()).getActivity();
            if (activity instanceof ITelemetryOptionalInfoProvider)
            {
                ITelemetryOptionalInfoProvider activityProvider = (ITelemetryOptionalInfoProvider) activity;
                return activityProvider.getOptionalInfo();
            }

            return null;
        }
    }

    /**
     * Handles the server reply for one telemetry message. It is an inner class so that fail can
     * reach this manager's handleError.
     */
    public class TelemetryDataCommand extends BaseOkFailCommand implements INotTrackableCommand
    {
        public TelemetryDataCommand(TelemetryDataMessage msg)
        {
            m_msg = msg;
        }

        @Override
        public void ok(MessageProxy msg)
        {
            try
            {
                String jsonPayload = msg.tagValue(FixTags.JSON_PAYLOAD.fixId());
                // optInt gives 0 when "ok" is missing, so a reply without the key counts as a
                // failure, the same as an explicit non-1 value.
                int ok = new JSONObject(jsonPayload).optInt("ok");
                if (ok != 1)
                {
                    fail("server Not OK with payload: " + m_msg.payload());
                }
            }
            catch (Exception e)
            {
                // An unparsable or missing payload also ends in fail. Through handleError, only
                // the first failure is reported until reset().
                fail("cannot handle server response: " + msg.toString());
            }
        }

        @Override
        public void fail(String err)
        {
            // handleError sets m_hasError. After that, later failures and exceptions are ignored
            // until reset() clears the flag.
            handleError(err);
        }

        public final TelemetryDataMessage m_msg;
    }

    public TelemetryManager()
    {
        // Telemetry is off only when dev overrides are active and also ask to disable it. If
        // overrides are inactive, disableTelemetry() is not consulted and telemetry starts
        // enabled.
        m_enabled = new AtomicBoolean(!IDevOverrides.INSTANCE.overridesEnabled() ||
                                      !IDevOverrides.INSTANCE.disableTelemetry());
        m_touchOverlays = new HashMap<>();

        S.log("TelemetryManager enabled: " + m_enabled.get());
    }

    public boolean enabled()
    {
        return m_enabled.get();
    }

    public void onLogin()
    {
        if(!m_enabled.get())
        {
            return;
        }

        try
        {
            // Sends "login" first and then the legacy-menu state as RevertLegacyNav1 or
            // RevertLegacyNav0. The feature check happens later, in sendMessageInternal, when each
            // message is sent.
            S.log("TelemetryManager onLogin(): telemetry feature: " + control().allowedFeatures().allowMobileTelemetry());
            sendEvent("login", null);
            onLegacyNavMenu(Config.INSTANCE.showLegacyMenu());
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void onLogout()
    {
        if(!m_enabled.get())
        {
            return;
        }

        try
        {
            sendEvent("logout", null);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void onLegacyContractDetails(boolean isLegacy)
    {
        if(!m_enabled.get())
        {
            return;
        }

        try
        {
            // Only two event names exist: true sends LegacyContractDetails and false sends
            // SwitchNextGenContractDetails.
            sendEvent((isLegacy ? "LegacyContractDetails" : "SwitchNextGenContractDetails"), null);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void onLegacyNavMenu(boolean enabled)
    {
        if(!m_enabled.get())
        {
            return;
        }

        try
        {
            sendEvent((enabled ? "RevertLegacyNav1" : "RevertLegacyNav0"), null);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void onWebAppEvent(String parentComponent, JSONObject data)
    {
        // A null payload is ignored. m_enabled is the only gate; there is no feature check before
        // queuing.
        if (!m_enabled.get() || data == null)
        {
            return;
        }

        try
        {
            // The web app's short action code in "a" is converted to a telemetry type. An empty
            // conversion result or an empty "c" drops the event.
            String type = TelemetryConstants.convertWebAppAction(data.optString("a"));
            String component = data.optString("c");
            if (BaseUtils.isNull(type) || BaseUtils.isNull(component))
            {
                return;
            }

            // The parent name and the web-app component are joined with "^" and split again, so
            // each segment gets its own id in translateCompDef. For example, parent "Portfolio"
            // and c "Positions^Row" become ["Portfolio","Positions","Row"].
            String componentNames = BaseUtils.isNotNull(parentComponent) ? parentComponent + "^" + component : component;
            String[] names = componentNames.split("\\^");
            // Uses the web app's timestamp "t" when present, otherwise the current time in
            // milliseconds.
            Long ts = data.optLong("t", System.currentTimeMillis());

            // The incoming object itself becomes the payload. Its extra keys are sent unchanged,
            // while "a" and "c" are overwritten with the converted type and the numbered component
            // chain.
            sendEventInternal(
                    data,
                    type,
                    ts,
                    new ArrayList<>(Arrays.asList(names)),
                    null);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void onWebAppLoggingEvent(String component, String msg)
    {
        // Unlike the other entry points, this method does not read m_enabled. The message is still
        // subject to the feature check in sendMessageInternal.
        try
        {
            JSONObject data = new JSONObject("{\"l\":\"debug\" }");
            data.put("m", msg);

            String[] names = new String[]{ component };
            Long ts = System.currentTimeMillis();

            sendEventInternal(
                    data,
                    "logging",
                    ts,
                    new ArrayList<>(Arrays.asList(names)),
                    null);

        }
        catch (JSONException e)
        {
            // Only JSONException is caught here, and it is logged rather than passed to
            // handleError, so it never sets m_hasError.
            S.err("onWebAppLoggingEvent error: " + e, e);
        }
    }

    /**
     * Checks only m_enabled, with no feature check. Any exception goes to handleException, so a
     * failure here reports at most one error.
     */
    public final void sendEvent(String type, List<String> compDef)
    {
        if (!m_enabled.get())
        {
            return;
        }

        try
        {
            sendEventInternal(type, compDef);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void onResumeActivity(Activity activity, boolean logEvent, TelemetryAppComponent component)
    {
        // activity.getWindow() is used both as the overlay key and to resolve the window manager.
        onResume(activity, activity.getWindow(), new ActivityWrapper(activity, component), logEvent);
    }

    public void onResumeFragment(Fragment fragment, TelemetryAppComponent component)
    {
        onResumeFragment(new FragmentWrapper(fragment, component));
    }

    public void onPauseActivity(Activity activity, boolean logEvent, TelemetryAppComponent component)
    {
        if (activity == null)
        {
            return;
        }

        onPause(activity, activity.getWindow(), new ActivityWrapper(activity, component), logEvent);
    }

    public void onPauseFragment(Fragment fragment, TelemetryAppComponent component)
    {
        // Close events are sent only for attached fragments; a detached fragment is skipped
        // without reporting anything.
        if (fragment.getActivity() != null)
        {
            onPauseFragment(new FragmentWrapper(fragment, component));
        }
    }

    /**
     * Adds an overlay and logs "open" only when the dialog, its owner activity and its window are
     * all present; otherwise nothing happens. This matches the preconditions of
     * DialogFragmentWrapper.getFeatureName.
     */
    public void onResumeDialogFragment(DialogFragment dialogFragment)
    {
        Dialog dialog = dialogFragment.getDialog();
        if (dialog != null)
        {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null)
            {
                Window window = dialog.getWindow();
                if (window != null)
                {
                    onResume(activity, window, new DialogFragmentWrapper(dialogFragment), true);
                }
            }
        }
    }

    /**
     * An overload of onPauseFragment for dialog fragments. It mirrors onResumeDialogFragment, so a
     * dialog that got no overlay on resume logs no close here.
     */
    public void onPauseFragment(DialogFragment dialogFragment)
    {
        if (dialogFragment == null)
        {
            return;
        }

        Dialog dialog = dialogFragment.getDialog();
        if (dialog != null)
        {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null)
            {
                Window window = dialog.getWindow();
                if (window != null)
                {
                    onPause(activity, window, new DialogFragmentWrapper(dialogFragment), true);
                }
            }
        }
    }

    public void sendOpenEvent(Activity activity, View view, String componentName)
    {
        // Events go through before login. Once logged in, they are dropped unless the account
        // allows mobile telemetry.
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            String activityName = TelemetryUtils.getClassDescription(activity);
            List<String> optionName = Collections.singletonList(componentName);

            List<String> componentDef = new ArrayList<>();
            componentDef.add(activityName);
            // The chain begins with the activity's class description, followed by the components
            // that TelemetryUtils derives from the view. The same single-item list is passed to
            // that call and then sent as the "f" value.
            componentDef.addAll(TelemetryUtils.getComponentTree(activity, null, view, optionName));
            sendEventInternal("open", componentDef, optionName);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void sendPostTradeVisibilityEvent(Activity activity, boolean enabled)
    {
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            List<String> optionName = Collections.singletonList("PostTrade");

            List<String> componentDef = new ArrayList<>();
            componentDef.add(TelemetryUtils.getClassDescription(activity));
            // Sends a two-step chain, the activity and then EnablePostTrade or DisablePostTrade,
            // under feature "PostTrade" with the click type "c".
            componentDef.add(enabled ? "EnablePostTrade" : "DisablePostTrade");
            sendEventInternal("c", componentDef, optionName);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void sendRecurringInvestmentsOpenEvent()
    {
        // Sent at most once per stored flag. The method checks neither m_enabled nor the feature
        // before queuing.
        if (userPersistentStorage().recurringInvestmentsOpened())
        {
            return;
        }

        try
        {
            List<String> optionName = Collections.singletonList("RECURRING_INVESTMENT");

            List<String> componentDef = new ArrayList<>();
            componentDef.add("Recurring.AccountManagement");
            sendEventInternal("open", componentDef, optionName);
            // The flag is set once sendEventInternal returns, which means once the message is
            // handed to executeTelemetryTask, not when the server confirms it. If
            // sendEventInternal throws, the flag stays unset and a later call tries again.
            userPersistentStorage().recurringInvestmentsOpened(true);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void sendRecurringInvestmentTransactionsOpenEvent()
    {
        // Same one-shot pattern as sendRecurringInvestmentsOpenEvent, using its own stored flag.
        if (userPersistentStorage().recurringInvestmentTransactionsOpened())
        {
            return;
        }

        try
        {
            List<String> optionName = Collections.singletonList("RECURRING_TRANSACTIONS");

            List<String> componentDef = new ArrayList<>();
            componentDef.add("Recurring.Transactions");
            sendEventInternal("open", componentDef, optionName);
            userPersistentStorage().recurringInvestmentTransactionsOpened(true);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    private IUserPersistentStorage userPersistentStorage()
    {
        return UserPersistentStorage.instance();
    }

    public void sendComboBuilderEvent(String comp, String comboType)
    {
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            List<String> componentDef = new ArrayList<>();
            // Builds one component description, for example comp "Builder" and comboType "Spread"
            // give "Builder|ConidexSpread". translateCompDef keeps "|", since it replaces only
            // commas, colons and "^".
            componentDef.add(comp + "|Conidex" + comboType);
            sendEventInternal("c", componentDef, null);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void sendFriendReferralOpenEvent(String agreementVersion, String accountId)
    {
        sendMiscReport("ReferAFriend", true,
                           new StringsPairData("referrer_agreement_version", agreementVersion),
                           new StringsPairData("acctId", accountId));
    }

    /**
     * Builds {"type":..., "details":{...}}, optionally with the build version, and sends it as
     * "miscReport". There is no component or option, so neither "c" nor "f" is added, and the
     * timestamp is left null.
     */
    public final void sendMiscReport(String type, boolean addVersion, StringsPairData... params)
    {
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            JSONObject json = new JSONObject();
            json.put("type", type);
            if (addVersion)
            {
                LoginTelemetryManager.addBuildVersion(json);
            }

            JSONObject detailsJson = new JSONObject();
            for (PairData<String, String> pair : params)
            {
                // JSONObject.put replaces an existing key, so when two pairs share a first value,
                // the later pair wins.
                detailsJson.put(pair.valOne(), pair.valTwo());
            }
            json.put("details", detailsJson);

            sendEventInternal(json, "miscReport", null, null, null);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public void sendComplianceAnnotationClickedEvent(String module, String component)
    {
        sendComplianceEvent("open", module, component, null);
    }

    public void sendComplianceLearnMoreClickedEvent(String module, String component)
    {
        sendComplianceEvent("c", module, component, "LearnMore");
    }

    public void sendComplianceFaqOpenedEvent(String component)
    {
        // Passes false for highlightCompliance, so FAQ opens are sent without the
        // "ComplianceAnnotation" feature.
        sendComplianceEvent("open", "FAQManager", component, null, false);
    }

    public void sendComplianceOkEvent(String module, String component)
    {
        sendComplianceEvent("c", module, component, "OK");
    }

    public void deepLinkOpened(String uri)
    {
        // The URI is treated as a component description. translateCompDef turns its commas, colons
        // and "^" into spaces, for example "scheme:path" becomes "scheme path".
        trySendEventInternal("deeplinkURLOpened", Arrays.asList(uri), null);
    }

    public final void sendComplianceEvent(String type, String module, String component, String action)
    {
        sendComplianceEvent(type, module, component, action, true);
    }

    public final void sendComplianceEvent(String type, String module, String component, String action, boolean highlightCompliance)
    {
        // Double-brace initialisation creates an anonymous ArrayList subclass that keeps a
        // reference to this manager. The action is appended only when it is not null, giving two
        // or three steps.
        List<String> componentDef = new ArrayList<String>() {{
            add(module);
            add(component);
        }};
        if (action != null)
        {
            componentDef.add(action);
        }
        // When highlightCompliance is false, optionName is null and the "f" key is left out.
        List<String> optionName = highlightCompliance ? Collections.singletonList("ComplianceAnnotation") : null;
        trySendEventInternal(type, componentDef, optionName);
    }

    /**
     * The shared gate: it checks m_enabled, and once logged in it also requires the
     * mobile-telemetry feature. Exceptions are then routed to handleException.
     */
    public final void trySendEventInternal(String type, List<String> componentDef, List<String> optionName)
    {
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            sendEventInternal(type, componentDef, optionName);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public final void onResumeFragment(Wrapper wrapper)
    {
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            sendOpenCloseEvent("open", wrapper);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public final void onPauseFragment(Wrapper wrapper)
    {
        // Pausing checks only m_enabled, so a close can still be sent after the feature check has
        // started failing.
        if (!m_enabled.get())
        {
            return;
        }

        try
        {
            sendOpenCloseEvent("close", wrapper);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public final void onResume(Activity activity, Window window, Wrapper wrapper, boolean logEvent)
    {
        if (!m_enabled.get() ||
           (control().isLoggedIn() && !control().allowedFeatures().allowMobileTelemetry()))
        {
            return;
        }

        try
        {
            // The overlay is installed before the open event. If adding it throws, the open event
            // is skipped and the exception is reported once.
            onResumeInternal(activity, window, wrapper);

            if(logEvent)
            {
                sendOpenCloseEvent("open", wrapper);
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public final void onPause(Activity activity, Window window, Wrapper wrapper, boolean logEvent)
    {
        if (!m_enabled.get())
        {
            return;
        }

        try
        {
            // A close is sent only when an overlay was registered for this window, so a pause with
            // no matching resume sends no close.
            boolean removedListener = onPauseInternal(window);
            if (removedListener && logEvent)
            {
                sendOpenCloseEvent("close", wrapper);
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public final void sendOpenCloseEvent(String type, Wrapper wrapper) throws JSONException
    {
        // The feature tag becomes a single "f" entry when present. The component name alone forms
        // "c", and the contract info from the wrapper fills "i".
        String feature = wrapper.getFeatureName();

        List<String> optionNames;
        if(feature == null)
        {
            optionNames = null;
        }
        else
        {
            optionNames = Collections.singletonList(feature);
        }

        sendEventInternal(
            null,
            type,
            null,
            Collections.singletonList(wrapper.getComponentName()),
            optionNames,
            wrapper.getOptionalInfo());
    }

    public final void onAbFeaturesReceived()
    {
        // When BaseUtils.isNull rejects the collected map, the method returns before
        // CoreSettings.onAbFeaturesReceived is called too.
        Map<String, String> collectedForTelemetryFeatures = FeaturesHelper.collectForTelemetry();
        if (BaseUtils.isNull(collectedForTelemetryFeatures))
        {
            return;
        }

        JSONArray abFsJson = new JSONArray();
        for (String abKey :  collectedForTelemetryFeatures.keySet())
        {
            // Each feature is flattened to a "key=value" string in a JSON array, for example key
            // "x" with value "1" becomes "x=1".
            String abFs = abKey + "=" + collectedForTelemetryFeatures.get(abKey);
            abFsJson.put(abFs);
        }

        JSONArray abForcedJson = new JSONArray();
        FeaturesHelper.AbFeature.forcedFeaturesMap().forEach((feature, value) -> {
            // Forced values are passed through FixTag.toFixEncodable before they are joined with
            // their feature name.
            String forcedFeature = feature + "=" + FixTag.toFixEncodable(value);
            abForcedJson.put(forcedFeature);
        });

        JSONObject json = new JSONObject();
        try
        {
            JSONObject abInfoJson = new JSONObject();
            abInfoJson.put("ab_fs", abFsJson);
            abInfoJson.put("ab_forced", abForcedJson);
            json.put("a", "features_used");
            json.put("i", abInfoJson);

            // Goes straight to executeTelemetryTask. It skips m_enabled, the login-time feature
            // check and translateCompDef, and it passes the op string as given with a null
            // timestamp.
            executeTelemetryTask("spi_order_entry_01", null, json);
        }
        catch (JSONException e)
        {
            S.err(e);
        }
        // Runs even after a JSONException, because that exception is caught and only logged.
        CoreSettings.onAbFeaturesReceived();
    }

    public void reset()
    {
        // When telemetry is disabled, nothing is cleared, and that includes the overflow reset
        // requested by executeTelemetryTask.
        if (!m_enabled.get())
        {
            return;
        }

        // Clearing the id map together with the counter makes the next translateCompDef send full
        // "id:description" entries again, starting at 1.
        m_compDesc2IdMap.clear();
        m_pendingToSend.clear();
        m_nextAvailableDescId.set(1);
        // Clearing the flag lets the next exception or server failure be reported again.
        m_hasError.set(false);

        S.log("TelemetryManager reset");
    }

    /**
     * Only switches the flag. Queued messages, ids and overlays are left as they are.
     */
    public void enabled(boolean value)
    {
        m_enabled.set(value);
        S.log("TelemetryManager m_enabled: " + m_enabled.get());
    }

    public final void handleException(Exception e)
    {
        // Once an error has been reported, every later exception is dropped until reset().
        if (m_hasError.get())
        {
            return; // already handled
        }

        String stackTrace;
        // A non-empty message uses TelemetryUtils.getStacktrace. Otherwise the full
        // printStackTrace output is captured, and e.toString() is the last fallback.
        if (BaseUtils.isNotNull(e.getMessage()))
        {
            stackTrace = TelemetryUtils.getStacktrace(e);
        }
        else
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            stackTrace = sw.toString();
        }
        if (BaseUtils.isNull(stackTrace))
        {
            stackTrace = e.toString();
        }

        // The text is capped at 700 characters, so a 1200-character trace is cut to its first 700.
        stackTrace = stackTrace.substring(0, Math.min(700, stackTrace.length()));
        handleError(stackTrace);
    }

    public final void handleError(String err)
    {
        // set error and send once
        if (m_hasError.compareAndSet(false, true))
        {
            try
            {
                // For "error", sendEventInternal puts this raw text in "c" without numbering it.
                sendEventInternal("error", Collections.singletonList(err));
                S.log("TelemetryManager error: " + err);
            }
            catch (Exception e)
            {
                S.err(e);
            }
        }
    }

    public final void onClick(Activity activity, Window window, MotionEvent event, Wrapper wrapper) throws JSONException
    {
        // optionName starts empty and is passed to getComponentTree before sending, so whatever it
        // holds afterwards becomes the "f" value.
        List<String> optionName = new ArrayList<>();
        List<String> componentDef = new ArrayList<>();
        componentDef.add(wrapper.getComponentName());
        componentDef.addAll(TelemetryUtils.getComponentTree(activity, window, event, optionName));
        sendEventInternal("c", componentDef, optionName);
    }

    public final void onResumeInternal(Activity activity, Window window, Wrapper wrapper)
    {
        // Each touch event delivered to the overlay sends a click event. Returning true consumes
        // only the events that reach this overlay window.
        View.OnTouchListener listener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    onClick(activity, window, event, wrapper);
                }
                catch (Exception e)
                {
                    handleException(e);
                }

                return true;
            }
        };

        LinearLayout overlay = new LinearLayout(activity);
        // The overlay is 1x1 at the top-left corner, so nearly every touch lands outside it and
        // arrives as an outside-touch event because of FLAG_WATCH_OUTSIDE_TOUCH.
        overlay.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        overlay.setOnTouchListener(listener);

        // make window flags
        int windowFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        windowFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it, and
        // NOT_FOCUSABLE keeps input focus on the app window.
        windowFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
               1,
               1,
               WindowManager.LayoutParams.TYPE_APPLICATION,
               windowFlags,
               PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // The overlay is always added through the activity's window manager. It is stored under
        // the window passed in, which for a dialog is the dialog's own window.
        WindowManager windowManager = activity.getWindow().getWindowManager();
        windowManager.addView(overlay, params);

        // A HashMap keyed by Window. A second resume for the same window replaces the stored
        // overlay entry.
        m_touchOverlays.put(window, overlay);
    }

    public final boolean onPauseInternal(Window window)
    {
        // Removal uses the window manager of the given window, and failures while removing are
        // ignored. The return value reports only whether an overlay was registered.
        WindowManager windowManager = window.getWindowManager();
        LinearLayout overlay = m_touchOverlays.remove(window);
        boolean ret = overlay != null;
        if (ret)
        {
            try
            {
                windowManager.removeViewImmediate(overlay);
            }
            catch (Exception ignored)
            {
            }
        }

        return ret;
    }

    public final void sendEventInternal(String opType,
                                   List<String> componentDef) throws JSONException
    {
        sendEventInternal(opType, componentDef, null);
    }

    public final void sendEventInternal(String opType,
                                   List<String> componentDef,
                                   List<String> optionName) throws JSONException
    {
        sendEventInternal(null, opType, null, componentDef, optionName);
    }

    public final void sendEventInternal(JSONObject json,
                                   String opType,
                                   Long ts,
                                   List<String> componentDef,
                                   List<String> optionName) throws JSONException
    {
         sendEventInternal(json, opType, ts, componentDef, optionName, null);
    }

    /**
     * The most general form; the other overloads fill the missing arguments with null. A null json
     * gets a new object, otherwise the caller's object is filled in place.
     */
    public final void sendEventInternal(JSONObject json,
                                   String opType,
                                   Long ts,
                                   List<String> componentDef,
                                   List<String> optionName,
                                   ContractSelectedParcelable paramInfo) throws JSONException
    {
        if (json == null)
        {
            json = new JSONObject();
        }
        // 0. opType
        json.put("a", opType);

        // 1. componentDef
        String compDef;
        // Error events keep the raw message as "c" and skip numbering. They assume componentDef
        // has at least one element.
        if (BaseUtils.equals(opType, "error"))
        {
            compDef = componentDef.get(0);
        }
        else
        {
            // For other types, the chain is numbered. For example, ["Main","Order"] sent for the
            // first time gives "1:Main^2:Order", and the same chain sent again gives "1^2".
            compDef = translateCompDef(componentDef);
        }
        if (BaseUtils.isNotNull(compDef))
        {
            json.put("c", compDef);
        }

        // 2. option Name
        if (optionName != null)
        {
            String optionDef;
            if (BaseUtils.equals(opType, "error"))
            {
                // For errors with a non-null optionName, "f" repeats the first component rather
                // than the option list. handleError passes no option list, so it sends no "f".
                optionDef = componentDef.get(0);
            }
            else
            {
                // Option names are only joined with "^". They are neither sanitised nor numbered.
                optionDef = separate(optionName);
            }

            if (BaseUtils.isNotNull(optionDef))
            {
                json.put("f", optionDef);
            }
        }

        // Adds "i" with conid, security type and symbol. This replaces any "i" already present in
        // a caller-supplied json.
        if (paramInfo != null)
        {
            JSONObject contractDetails = new JSONObject();
            contractDetails.put("conid", paramInfo.contractInfo().conidEx().conid());
            contractDetails.put("type", paramInfo.contractInfo().secType());
            contractDetails.put("symbol", paramInfo.contractInfo().symbol());
            json.put("i", contractDetails);
        }

        executeTelemetryTask(opType, ts, json);
    }

    public void executeTelemetryTask(String op, Long ts, JSONObject json)
    {
        // The message is built when the runnable runs, and the payload and timestamp are captured
        // as they are then.
        Runnable runnable = () ->
        {
            TelemetryDataMessage msg = new TelemetryDataMessage(op, json, ts);
            if (isReadyToSendIntoAuthChannel())
            {
                // Pending messages are flushed before the new one, so queued events go out in the
                // order they were created.
                sendPending();
                sendMessageInternal(msg);
            }
            else
            {
                m_pendingToSend.add(msg);
                // Past 200 queued messages, reset() drops the whole queue and the id map. For
                // example, the 201st message gives a size of 201, and all 201 are discarded.
                if (m_pendingToSend.size() > 200)
                {
                    reset();
                }
            }
        };

        // Logout is sent synchronously on the calling thread. Every other operation is handed to
        // execute().
        if (BaseUtils.equals(op, "logout"))
        {
            runnable.run();
        }
        else
        {
            execute(runnable);
        }
    }

    public final void sendPending()
    {
        if (m_pendingToSend.isEmpty())
        {
            return;
        }

        // Messages are taken one at a time, so one added by another thread meanwhile is sent too.
        // If the queue is emptied meanwhile, the loop simply does nothing.
        TelemetryDataMessage msg;
        while ((msg = m_pendingToSend.poll()) != null)
        {
            sendMessageInternal(msg);
        }
    }

    public final void sendMessageInternal(TelemetryDataMessage msg)
    {
        // The feature is checked at send time, so messages drained from the queue are silently
        // dropped when the account lacks mobile telemetry.
        if (control().allowedFeatures().allowMobileTelemetry())
        {
            control().sendMessage(msg, new TelemetryDataCommand(msg));
        }
    }

    /**
     * Joins entries with "^" without escaping them, for example ["A","B"] gives "A^B" and an empty
     * list gives "".
     */
    public final String separate(List<String> defList)
    {
        StringBuilder defs = new StringBuilder();
        for (String def : defList)
        {
            if (defs.length() > 0)
            {
                defs.append("^");
            }
            defs.append(def);
        }
        return defs.toString();
    }

    /**
     * Returns null for a null list, so the caller leaves out "c". An empty list gives "".
     */
    public final String translateCompDef(List<String> componentDef)
    {
        if (componentDef == null)
        {
            return null;
        }

        StringBuilder compDefs = new StringBuilder();
        for (int i = 0; i < componentDef.size(); i++)
        {
            String def = componentDef.get(i);
            // Commas, colons and "^" are replaced with spaces because ":" separates an id from its
            // text and "^" separates steps, for example "a:b^c" becomes "a b c".
            def = def.replaceAll(",|:|\\^", " ");
            Integer id = m_compDesc2IdMap.get(def);
            String comp = id == null ? null : id.toString();

            if (id == null)
            {
                // The first time a description is seen, it gets the next id and is sent as
                // "id:description". Later uses send only the id.
                id = m_nextAvailableDescId.getAndIncrement();
                m_compDesc2IdMap.put(def, id);

                comp = id.toString() + ":" + def;
            }

            if (i > 0)
            {
                compDefs.append("^");
            }
            compDefs.append(comp);
        }
        return compDefs.toString();
    }

    /**
     * Holds messages created before sending is allowed. executeTelemetryTask drains it through
     * sendPending, and reset() clears it.
     */
    public final ConcurrentLinkedQueue<TelemetryDataMessage> m_pendingToSend = new ConcurrentLinkedQueue<>();
    /**
     * Maps sanitised descriptions to the ids already sent. It lives as long as the counter below
     * and is cleared together with it.
     */
    public final ConcurrentHashMap<String, Integer> m_compDesc2IdMap = new ConcurrentHashMap<>();
    public final AtomicInteger m_nextAvailableDescId = new AtomicInteger(1);
    /**
     * Set by the first reported error so that only one error is sent until reset().
     */
    public final AtomicBoolean m_hasError = new AtomicBoolean(false);
    public final AtomicBoolean m_enabled;
    /**
     * Holds the overlays that are currently added, one per window. It is filled on resume and
     * emptied on pause.
     */
    public Map<Window, LinearLayout> m_touchOverlays;
}
