/*
 * Drives the data side of the option analysis web app. On top of the parent web app subscription,
 * it reads "native_header" messages from the page; these can add title buttons and name a contract
 * whose market data record feeds the toolbar. The record listener forwards each change to the
 * bound activity on the UI thread. The last header payload is kept so that preBind can replay it
 * to a newly bound fragment. resubscribe and onUnsubscribe add and remove the toolbar listener
 * along with the parent subscription.
 */
package com.lannelor.activity.melneno.restapiwebapp.optanalysis;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.messageprocessors.NativeHeaderProcessor;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.Control;
import control.IRecordListener;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

import melneno.RestWebAppType;

public class OptAnalysisSubscription
    extends RestWebAppSubscription
{
    /**
     * The last raw native_header event; it stays null until the page sends one.
     */
    public JSONObject m_nativeHeaderRawData;
    /**
     * The market data fields the toolbar listener asks for, which subscribeToolbarRecord extends
     * or replaces.
     */
    public final FlagsHolder m_toolbarRecordFlags = new FlagsHolder();
    /**
     * The record currently watched for the toolbar; it stays null until the first onQuoteDetails.
     */
    public Record m_toolbarRecord;

    public final IRecordListener m_toolbarRecordListener = new IRecordListener()
    {
        @Override
        public FlagsHolder flags()
        {
            return m_toolbarRecordFlags;
        }

        @Override
        public void onRecordChanged(final Record record)
        {
            // The update goes through tryToRunInUI because it touches the activity's views, and it
            // is skipped when the bound activity is not an IRecordListenable.
            tryToRunInUI(() ->
            {
                Activity activity = activity();
                if (activity instanceof IRecordListenable)
                {
                    ((IRecordListenable) activity).updateFromRecord(record);
                }
            });
        }
    };

    public final NativeHeaderProcessor m_headerProcessor =
        new NativeHeaderProcessor()
        {
            @Override
            public void onRightButton(
                String icon,
                String text,
                String type)
            {
                // The arguments are reordered, since addTitleButton takes text before icon.
                addTitleButton(text, icon, type);
            }

            @Override
            public void onQuoteDetails(
                String conid,
                String exch,
                FlagsHolder flags)
            {
                subscribeToolbarRecord(conid, exch, flags);
            }
        };

    public OptAnalysisSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
                                   RestWebAppDataHolder initData)
    {
        super(subscriptionKey, initData);
    }

    @NonNull
    @Override
    public RestWebAppUrlLogic newLogicInstance()
    {
        // This subscription acts as the URL logic's provider, and the init data supplies the
        // conid.
        return new OptAnalysisURLLogic(
            this,
            RestWebAppType.OPTION_ANALISYS,
            webAppInitData());
    }

    /**
     * URL logic that turns off leaf, sharing and convert-and-deposit support and takes the conid
     * from the init data, or returns null when there is no init data.
     */
    public static class OptAnalysisURLLogic
        extends CombinatorLinkRequesterURLLogic
    {
        public OptAnalysisURLLogic(
            RestWebAppUrlLogic.IRestWebappProvider handler,
            RestWebAppType type,
            RestWebAppDataHolder initData)
        {
            super(handler, type, initData);
        }

        @Override
        public boolean addLeafSupports()
        {
            return false;
        }

        @Override
        public boolean addSharingSupports()
        {
            return false;
        }

        @Override
        public boolean addConvertAndDepositSupport()
        {
            return false;
        }

        @Override
        public Integer conid()
        {
            return m_webAppInitData != null
                ? m_webAppInitData.conid()
                : null;
        }
    }

    @Override
    public String preProcessCustomSentData(
        final JSONObject jsonEvent,
        String action)
        throws JSONException
    {
        // The action is matched case-insensitively. The raw event is saved first so that preBind
        // can replay it, and header parsing is posted to the UI thread because it adds title
        // buttons. Every action still goes on to the parent.
        if (S.equalsIgnoreCase("native_header", action))
        {
            m_nativeHeaderRawData = jsonEvent;
            runOnUIThread(() -> m_headerProcessor.run(jsonEvent));
        }

        return super.preProcessCustomSentData(jsonEvent, action);
    }

    @Override
    public void preBind(IBaseFragment fragment)
    {
        super.preBind(fragment);
        // The header is replayed only when subscribed and after a header has arrived, so a newly
        // bound fragment gets its title buttons and toolbar subscription back. The processor runs
        // directly here rather than being posted.
        if (subscribed() && m_nativeHeaderRawData != null)
        {
            m_headerProcessor.run(m_nativeHeaderRawData);
        }
    }

    /**
     * Synchronized so that concurrent calls cannot interleave their changes to m_toolbarRecord and
     * the flags set.
     */
    public final synchronized void subscribeToolbarRecord(
        String conid,
        String exch,
        FlagsHolder flags)
    {
        // Trace: on the first call the record is null, so the new record is stored, its flags are
        // added and it is subscribed. On a later call for the same conid and exchange, the method
        // returns early if the flags are unchanged, and otherwise replaces them and subscribes
        // again. For a different contract, the old record is unsubscribed and then handled as new.
        boolean needSubscriptionRequest = m_toolbarRecord == null;
        Record newRecord = Control.instance().getRecord(conid);
        if (m_toolbarRecord != null)
        {
            // The comparison uses the conid-exchange object of the record that Control returns for
            // the new conid.
            if (!m_toolbarRecord.conidExchObj().equals(newRecord.conidExchObj()))
            {
                // not equal, unsubscribe old
                if (m_toolbarRecord.unsubscribe(m_toolbarRecordListener, true))
                {
                    Control.instance().requestAdditiveMktData(m_toolbarRecord);
                }
                needSubscriptionRequest = true;
            }
        }

        if (needSubscriptionRequest)
        {
            // add new flags.
            m_toolbarRecord = newRecord;
            // Flags are added rather than replaced, so after a contract switch the earlier flags
            // stay in the set.
            m_toolbarRecordFlags.addAll(flags);
        }
        else
        {
            if (MktDataField.isChanged(m_toolbarRecordListener.flags(), flags))
            {
                // update subscription flags.
                m_toolbarRecordFlags.clear();
                m_toolbarRecordFlags.addAll(flags);
            }
            else
            {
                // already subscribed, no need to resubscribe
                return;
            }
        }

        // A true result from subscribe or unsubscribe is followed by an additive market data
        // request for that record; the same pattern is used below.
        if (m_toolbarRecord.subscribe(m_toolbarRecordListener, true))
        {
            Control.instance().requestAdditiveMktData(m_toolbarRecord);
        }
    }

    @Override
    public void resubscribe()
    {
        super.resubscribe();

        // Puts the toolbar listener back after the parent resubscribes, but only once a header has
        // named a contract.
        if (m_toolbarRecord != null)
        {
            if (m_toolbarRecord.subscribe(m_toolbarRecordListener, true))
            {
                Control.instance().requestAdditiveMktData(m_toolbarRecord);
            }
        }
    }

    @Override
    public void onUnsubscribe()
    {
        if (m_toolbarRecord != null)
        {
            // The listener is removed before super.onUnsubscribe, and market data is requested
            // again when unsubscribe returns true.
            if (m_toolbarRecord.unsubscribe(m_toolbarRecordListener, true))
            {
                Control.instance().requestAdditiveMktData(m_toolbarRecord);
            }
        }

        super.onUnsubscribe();
    }

    @NonNull
    @Override
    public String loggerName()
    {
        return "OptAnalysisSubscription";
    }
}
