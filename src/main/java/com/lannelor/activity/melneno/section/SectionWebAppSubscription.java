package com.lannelor.activity.melneno.section;

import android.app.Activity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebViewWrapper;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;

import org.json.JSONObject;

import utils.S;

/** Class that handles subscription to notifications from particular common-interface (CI) tag specified in <em>sectionId</em> field.
 * For each of subscribed CI-tag notifications a GUI-section is used as a relay between notification producer and consumer={@see sectionId} specific
 * notification handler.
 */
abstract public class SectionWebAppSubscription extends WebDrivenSubscription {
    /** Notifications from CI-tag marked as sectionId will be dispatched and/or displayed in this GUI-section. */
    public final String m_sectionId;
    /** Holder of the GUI-section this subscription is bound to. */
    public ISectionComponentHolder m_holder;
    /** Used to subscribe again after unbind (see {@link #postUnbind(BaseActivity)}. */
    public boolean m_unbinded;

    /**
     * Conid-exchange of the contract this section is showing; set through conidex(...) and read
     * through conidEx().
     */
    public String m_conidEx;

    public SectionWebAppSubscription(final String sectionId) {
        // NULL key keeps this subscription out of app-level lookup, so each section subscription
        // lives only as long as its holder binds it.
        super(BaseSubscription.SubscriptionKey.NULL);   // no app-level subscription for any CD-section;
        m_sectionId = sectionId;
    }

    @Override
    public void postUnbind(final Activity activity) {
        postUnbind((BaseActivity) activity);
    }

    /** Casting version to provide automatic activity type deduction. note that as long instances of {@see CdSectionWebAppSubscription}
     * are created for each ancestor of {@see BaseActivity} we should use typed version of callback-wrapper...
     */
    @Override
    public void preBind(final Activity activity) {
        preBind((BaseActivity) activity);
    }

    public void preBind(final BaseActivity activity) {
        // Only holders that implement ISectionComponentHolder can supply a web view; others are
        // logged and still passed to super.preBind.
        if (activity instanceof ISectionComponentHolder) {
            preBindInternal((ISectionComponentHolder) activity);
        } else {
            S.err(String.format(getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp",
                    activity));
        }
        super.preBind(activity);
    }

    @Override
    public void preBind(IBaseFragment fragment) {
        if (fragment instanceof ISectionComponentHolder) {
            preBindInternal((ISectionComponentHolder) fragment);
            // Only the fragment path registers the privacy-mode receiver; the activity path does
            // not.
            registerPrivacyModeReceiver();
        } else {
            S.err(String.format(getClass().getSimpleName() + ".preBind(...): fragment type %s isn't ready for CdSectionWebApp",
                    fragment));
        }
        super.preBind(fragment);
    }

    /**
     * Rebinding after postUnbind restores the subscribed state that postUnbind turned off, then
     * clears the flag so a plain first bind does not resubscribe.
     */
    public final void preBindInternal(final ISectionComponentHolder holder) {
        m_holder = holder;
        // The wrapper may be null when the section is disabled; bindGuiComponent then drops the
        // context provider.
        bindGuiComponent(holder.webViewWrapper(m_sectionId));
        if (m_unbinded) {
            setSubscribed(true);    // re-activated by re-binding
            m_unbinded = false;
        }
    }

    /** It is OK when nothing is bound!
     * @param cdPageView may be NULL - this happen when GUI-section is disabled by user.
     */
    public final void bindGuiComponent(final PerformanceDetailsWebViewWrapper cdPageView) {
        if (cdPageView != null) {
            cdPageView.subscription(this);
            contextProvider(cdPageView);
        } else {
            contextProvider(null);  // remove all references
            S.log(getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    public void postUnbind(BaseActivity activity) {
        // Order matters: unsubscribe first, then mark unbound so the next preBindInternal
        // resubscribes, then drop holder and context references so the activity can be released.
        setSubscribed(false);
        m_unbinded = true;
        m_holder = null;
        contextProvider(null);
    }

    @Override
    public String preProcessReceivedData(final JSONObject data) {
        JSONObject res = null;
        final JSONObject payload = data.optJSONObject("P");
        if (logger().extLogEnabled()) {
            logger().log(String.format(".preProcessReceivedData(...): type=%s (data=%s)",
                    data.optString("T"), data));
        }
        // A missing or empty "P" object yields null instead of "{}", so nothing is relayed for
        // empty payloads.
        if ((payload != null) && (payload.length() > 0)) {
            res = payload;
        }
        return (res != null) ? res.toString() : null;
    }

    public String conidEx() {
        return m_conidEx;
    }

    public void conidex(final String conidEx) {
        m_conidEx = conidEx;
    }
}
