/*
 * Base for contract-selection screens. It keys a QueryContractSubscription by this class name plus
 * an optional requester counter taken from the launching intent. getSubscription reuses a located
 * subscription of that type, or creates one, and then caches it so later calls return the same
 * object. Subclasses supply watchlist quick-add, snackbars and the type-ahead loading indicator.
 */
package com.lannelor.activity.selectcontract;

import amc.persistent.QuotePersistentItem;

import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.BaseSubscription.SubscriptionKey;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.connection.util.ILog;
import com.log.ILogable;

import contract.ContractSelector.QuickAddToWatchlist;

import java.util.List;

import utils.NamedLogger;

public abstract class AbstractContractSelectActivity extends BaseActivity implements ILogable {

    /**
     * A requesterId of -1 means no requester, so the key is built from the class name alone. Any
     * other id is added to the key: for example, 3 gives a key of class name plus 3.
     */
    public static SubscriptionKey createSubsKey(final int requesterId) {
        final SubscriptionKey key;
        final String clazzName = AbstractContractSelectActivity.class.getName();
        if (requesterId == -1) {
            key = new SubscriptionKey(clazzName);
        } else {
            key = new SubscriptionKey(clazzName, requesterId);
        }

        return key;
    } // createSubsKey()

    /**
     * Named from loggerName() plus this instance's hash code, so the loggers of separate screen
     * instances can be told apart.
     */
    private final ILog m_logger = new NamedLogger(loggerName() + "@" + hashCode());

    abstract public void quickAddToWatchlist(final List<QuotePersistentItem> quoteItems, QuickAddToWatchlist quickAddToWatchlist);

    abstract public void makeSnackbar(String message);
    abstract public void setTypeAheadLoading(final boolean flag);

    @Override
    public SubscriptionKey createSubscriptionKey() {
        // Reads the counter extra from the launching intent, defaulting to -1 when it is absent,
        // so this key and the one used by createSubscription always match.
        return createSubsKey(getIntent().getIntExtra("com.lannelor.intent.counter", -1));
    } // createSubscriptionKey()

    public void showTradingPermissionSettings(final String ssoLink) {
        AssoAuthenticator.openBrowserForSSOLink(this, ssoLink);
    } // showTradingPermissionSettings()

    private QueryContractSubscription m_subscription;

    @Override
    public QueryContractSubscription getSubscription() {
        // Resolved on the first call only. A located subscription is kept just when it is a
        // QueryContractSubscription; otherwise a new one is built with this screen's key.
        if (m_subscription == null) {
            final BaseSubscription locatedSubscr = locateSubscription();
            if (locatedSubscr instanceof QueryContractSubscription) {
                m_subscription = (QueryContractSubscription) locatedSubscr;
            } else {
                m_subscription = createSubscription();
            }
        }
        return m_subscription;
    } // getSubscription()

    public QueryContractSubscription createSubscription() {
        return new QueryContractSubscription(createSubscriptionKey());
    } // createSubscription()

    public void showMessage(final String message) {
        // Posted to the UI thread, so callers on any thread can use it.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    } // showMessage()

    @Override
    public boolean isTransparent() {
        return true;
    } // isTransparent()

    public ILog logger() {
        return m_logger;
    }
}
