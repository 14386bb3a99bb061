/*
 * Subscribes listeners to account-level market-data records, addressed by negative IDs on the
 * "ACCOUNT" exchange, and passes each record change on as contract, description, last price,
 * account and annotation. Each AccountDataMktCallback subscribes its ConidEx array through Control
 * records. Managed instances are also tracked in the static s_instances set, and the first one
 * registers an account listener. When the account selection changes, that listener unsubscribes
 * and then resubscribes every managed instance, requesting market data after each step. The last
 * managed unsubscribe removes the listener, and onLogout clears the set.
 */
package account;

import android.util.ArraySet;

import contract.ConidEx;

import control.Control;
import control.IRecordListener;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.StringUtils;

public abstract class AccountDataMktWrapper
{
    /**
     * String keys built by StringUtils.conidEx from a negative ID and the ACCOUNT exchange. The
     * ConidEx constants at the end of the class hold further IDs as objects; COMPLIANCE_ANNOTATION
     * uses the same ID -22 as the EXCESS_LIQUIDITY key.
     */
    public final static String NET_LIQ_GAP = StringUtils.conidEx(-10, "ACCOUNT");
    public final static String NET_LIQUIDATION = StringUtils.conidEx(-20, "ACCOUNT");
    public final static String BUYING_POWER = StringUtils.conidEx(-11, "ACCOUNT");
    public final static String CASH = StringUtils.conidEx(-12, "ACCOUNT");
    public final static String RLZD_PNL = StringUtils.conidEx(-13, "ACCOUNT");
    public final static String REALIZED_PNL = StringUtils.conidEx(-25, "ACCOUNT");
    public final static String UNRLZ_PNL = StringUtils.conidEx(-14, "ACCOUNT");
    public final static String UNREALIZED_PNL = StringUtils.conidEx(-24, "ACCOUNT");
    public final static String UNREALIZED_PNL_PCT = StringUtils.conidEx(-46, "ACCOUNT");
    public final static String MAINTENANCE_MARGIN = StringUtils.conidEx(-21, "ACCOUNT");
    public final static String EXCESS_LIQUIDITY = StringUtils.conidEx(-22, "ACCOUNT");
    public final static String SMA = StringUtils.conidEx(-23, "ACCOUNT");
    public final static String DAILY_PNL = StringUtils.conidEx(-26, "ACCOUNT");
    public final static String DAILY_PNL_PCT = StringUtils.conidEx(-45, "ACCOUNT");
    public final static String MARKET_VALUE = StringUtils.conidEx(-99, "ACCOUNT");
    public final static String DELTA = StringUtils.conidEx(-30, "ACCOUNT");
    public final static String THETA = StringUtils.conidEx(-31, "ACCOUNT");
    public final static String VEGA = StringUtils.conidEx(-32, "ACCOUNT");
    public final static String FUNDS_ON_HOLD = StringUtils.conidEx(-42, "ACCOUNT");

    public interface IAccountDataMktListener
    {
        void onUpdate(ConidEx conidEx, String accountName, String value, String accountCode, AccountAnnotateData accountAnnotateData);
    }

    public static class AccountSelectedListener implements IAccountListener
    {
        @Override
        public void accountSelected(Account account)
        {
            // Runs only when managed subscriptions exist. Records are dropped and market data
            // requested before they are subscribed again and requested again.
            if (!AccountDataMktCallback.s_instances.isEmpty())
            {
                Control control = Control.instance();
                AccountDataMktCallback.unsubscribeAll();
                control.requestMktData();
                AccountDataMktCallback.subscribeAll();
                control.requestMktData();
            }
        }
    }

    public static class AccountDataMktCallback
    {
        /**
         * Not final, because onLogout replaces it. add and remove report whether the set changed,
         * which the managed methods use to avoid double subscription or removal.
         */
        public static ArraySet<AccountDataMktCallback> s_instances = new ArraySet<>();
        public static final IAccountListener s_accountListener = new AccountSelectedListener();
        public final IAccountDataMktListener m_listener;
        public final ConidEx[] m_conidExArray;
        public final FlagsHolder m_mktFlags = new FlagsHolder(MktDataField.LAST_PRICE, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.COMPLIANCE_ANNOTATION);
        public final IRecordListener m_recordListener = new IRecordListener()
        {
            @Override
            public FlagsHolder flags()
            {
                return m_mktFlags;
            }

            @Override
            public void onRecordChanged(Record record)
            {
                fireUpdate(record);
            }
        };

        public AccountDataMktCallback(ConidEx[] conidExArray, IAccountDataMktListener listener)
        {
            m_conidExArray = conidExArray;
            m_listener = listener;
        }

        /**
         * Only re-requests market data for existing managed subscriptions; it does not resubscribe
         * any records.
         */
        public static void onLoggedIn()
        {
            if (!AccountDataMktCallback.s_instances.isEmpty())
            {
                Control.instance().requestMktData();
            }
        }

        public static void onLogout()
        {
            // The set is replaced and the account listener removed. Record subscriptions held by
            // the old instances are not unsubscribed here.
            AccountDataMktCallback.s_instances = new ArraySet<>();
            Control.instance().removeAccountListener(s_accountListener);
        }

        public final void fireUpdate(Record mktRecord)
        {
            // The record's first description line is passed as the account name and its last price
            // as the value.
            m_listener.onUpdate(mktRecord.conidExchObj(), mktRecord.contractDescription1(), mktRecord.lastPrice(), mktRecord.account(), mktRecord.accountAnnotateData());
        }

        public final boolean subscribeInternal(Control control)
        {
            boolean subscription = false;
            for (ConidEx conidEx : m_conidExArray)
            {
                Record mktRecord = control.getRecord(conidEx);
                // The non-short-circuit |= visits every record and yields true if any subscribe
                // call reported a change, which decides whether a request is sent.
                subscription |= mktRecord.subscribe(m_recordListener, true);
            }
            return subscription;
        }

        public void subscribeUnManaged()
        {
            Control control = Control.instance();
            if (subscribeInternal(control))
            {
                control.requestMktData();
            }
        }

        public void subscribeManaged()
        {
            // A second call on an already-managed instance does nothing. The account listener is
            // added only when the set grows from empty to one entry.
            if (s_instances.add(this))
            {
                subscribeUnManaged();
                if (s_instances.size() == 1)
                {
                    Control.instance().addAccountListener(s_accountListener);
                }
            }
        }

        public static boolean subscribeAll()
        {
            boolean subscription = false;
            Control control = Control.instance();
            for (AccountDataMktCallback mktCb : s_instances)
            {
                subscription |= mktCb.subscribeInternal(control);
            }
            return subscription;
        }

        public final boolean unsubscribeInternal(Control control)
        {
            boolean unsubscription = false;
            for (ConidEx conidEx : m_conidExArray)
            {
                Record mktRecord = control.getRecord(conidEx);
                unsubscription |= mktRecord.unsubscribe(m_recordListener, true);
            }
            return unsubscription;
        }

        public void unsubscribeUnManaged()
        {
            Control control = Control.instance();
            if (unsubscribeInternal(control))
            {
                control.requestMktData();
            }
        }

        public void unsubscribeManaged()
        {
            // This does nothing unless the instance was managed. The listener is removed once the
            // set becomes empty, mirroring subscribeManaged.
            if (s_instances.remove(this))
            {
                unsubscribeUnManaged();
                if (s_instances.isEmpty())
                {
                    Control.instance().removeAccountListener(s_accountListener);
                }
            }
        }

        public static boolean unsubscribeAll()
        {
            boolean unsubscription = false;
            Control control = Control.instance();
            // Only unsubscribes records; callers such as the account listener send the market-data
            // request themselves afterwards.
            for (AccountDataMktCallback mktCb : s_instances)
            {
                unsubscription |= mktCb.unsubscribeInternal(control);
            }
            return unsubscription;
        }

    }

    /**
     * ConidEx objects for further account fields. Several come in RAW and FORMATTED pairs with
     * distinct IDs.
     */
    public final static ConidEx TIMESTAMP         = new ConidEx(-36, "ACCOUNT");

    public final static ConidEx NET_LIQUIDATION_2_RAW   = new ConidEx(-33, "ACCOUNT");
    public final static ConidEx NET_LIQUIDATION_2_FORMATTED = new ConidEx(-38, "ACCOUNT");
    public final static ConidEx INVESTED_RAW = new ConidEx(-35, "ACCOUNT");
    public final static ConidEx INVESTED_FORMATTED = new ConidEx(-40, "ACCOUNT");
    public final static ConidEx BUYING_POWER_2_RAW = new ConidEx(-37, "ACCOUNT");
    public final static ConidEx BUYING_POWER_2_FORMATTED = new ConidEx(-41, "ACCOUNT");
    public final static ConidEx CASH_2_RAW = new ConidEx(-34, "ACCOUNT");
    public final static ConidEx CASH_2_FORMATTED = new ConidEx(-39, "ACCOUNT");

    public final static ConidEx COMPLIANCE_ANNOTATION   = new ConidEx(-22, "ACCOUNT");
    public final static ConidEx FUNDS_ON_HOLD_2   = new ConidEx(-44, "ACCOUNT");
}
