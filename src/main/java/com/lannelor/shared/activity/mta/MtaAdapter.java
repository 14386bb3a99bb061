/*
 * Binds an alert-settings screen to an AlertInfo through four on/off sections (market, account,
 * position, trade) and a delivery section, each built from view ids supplied by an IMtaProvider.
 * updateFromAlertInfo unchecks every section and then lets each section read its conditions from
 * the alert into its widgets. scrapeDataFromView goes the other way: it rebuilds the alert's
 * condition list from the sections and writes the chosen e-mail into the provider's subscription.
 * The static applyDefaults methods add default conditions to an alert without touching any view.
 * Toggle states are kept per section id in an IMtaSubscription, and unchecked market lines are
 * kept as a delimited string in Config.
 */
package com.lannelor.shared.activity.mta;

import alerts.AlertInfo;
import alerts.AlertStatus;
import alerts.ConditionType;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.config.BaseTimeZoneAdapter;
import com.lannelor.shared.activity.config.TimeZoneSelectDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.RangeAdapter;
import com.lannelor.shared.ui.component.SeekBarAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import lang.CL;

import mta.MtaDefaults;

import utils.ArrayUtils;
import utils.S;

public class MtaAdapter {
    /**
     * Holds the on/off sections in market, account, position, trade order. That order sets the
     * order of conditions built in scrapeDataFromView. The delivery section is kept outside this
     * list, so destroy, anySectionOn, restore and save skip it.
     */
    public final List<SectionAdapterOnOff> m_adaptersList = new ArrayList<>();
    public final MarketSectionAdapter m_marketSectionAdapter;
    public DeliverySectionAdapter m_deliverySection;

    /**
     * The market section is kept in its own field and also added to the list, because
     * saveNotChecked and contractAdded need its concrete type.
     */
    public MtaAdapter(IMtaProvider view) {
        m_marketSectionAdapter = new MarketSectionAdapter(view, R.id.mta_mkt, R.id.mta_mkt_status, R.id.mkt_notif_lbl, R.id.mkt_notif);
        m_adaptersList.add(m_marketSectionAdapter);
        m_adaptersList.add(new AccountSectionAdapter(view, R.id.mta_acct, R.id.mta_acct_status, R.id.acct_notif_lbl, R.id.acct_notif));
        m_adaptersList.add(new PositionSectionAdapter(view, R.id.mta_pos, R.id.mta_pos_status, R.id.pos_notif_lbl, R.id.pos_notif));
        m_adaptersList.add(new TradeSectionAdapter(view, R.id.mta_trad, R.id.mta_trad_status, R.id.trade_notif_lbl, R.id.trade_notif));
        // The delivery section gets no init() call here; it is initialised with an alert in
        // updateFromAlertInfo.
        m_deliverySection = new DeliverySectionAdapter(view, R.id.mta_delivery);
        // init() runs only after every section is built, and it resets each section's widgets to
        // its starting values.
        for (SectionAdapterOnOff ao : m_adaptersList)
            ao.init();
    }

    /**
     * Reads the shared defaults from the Control singleton on every call, so sections always see
     * the defaults current at that moment.
     */
    public static MtaDefaults mtaDefaults() {
        return Control.instance().mtaDefaults();
    }

    public void destroy() {
        for (SectionAdapterOnOff ao : m_adaptersList)
            ao.destroy();
    }

    /**
     * Returns true as soon as one toggle is on, and false when all four are off.
     */
    public boolean anySectionOn() {
        for (SectionAdapterOnOff ao : m_adaptersList)
            if (ao.isChecked())
                return true;
        return false;
    }

    /**
     * Each section looks up its stored toggle state under its own section view id. A section with
     * no stored state keeps its current toggle.
     */
    public void restore(IMtaSubscription ims) {
        for (SectionAdapterOnOff ao : m_adaptersList)
            ao.restore(ims);
    }

    /**
     * Stores the current toggle of every section under its section view id, the same key restore
     * reads.
     */
    public void save(IMtaSubscription ims) {
        for (SectionAdapterOnOff ao : m_adaptersList)
            ao.save(ims);
    }

    /**
     * Market lines are written to Config only while the market toggle is off. When it is on, an
     * empty string is stored instead, which clears any earlier saved lines.
     */
    public void saveNotChecked() {
        m_marketSectionAdapter.saveNotChecked();
    }

    /**
     * Turning the market section on here means a newly added contract is included the next time
     * data is scraped.
     */
    public void contractAdded() {
        m_marketSectionAdapter.setChecked(true);
    }


    /**
     * A null alert leaves every widget as it is. Each section is unchecked before it reads the
     * alert so that it turns itself back on only when it finds its own conditions, or when
     * defaults apply. The delivery section is filled last.
     */
    public void updateFromAlertInfo(AlertInfo cp) {
        if (cp == null)
            return;

        for (SectionAdapterOnOff ao : m_adaptersList) {
            ao.setChecked(false);
            ao.scrapeDataToView(cp);
        }

        m_deliverySection.init(cp);
    }

    /**
     * Rebuilds cp's conditions from scratch. With forActivation false, only checked sections
     * contribute; with true, every section contributes whatever its widgets show. For example,
     * with only position and trade checked and forActivation false, cp ends with three conditions:
     * the two position bounds, then the trade condition.
     */
    public void scrapeDataFromView(AlertInfo cp, boolean forActivation) {

        utils.ArrayList<AlertInfo.ConditionInfo> conditionInfos = new utils.ArrayList<>();
        for (SectionAdapterOnOff ao : m_adaptersList) {
            List<AlertInfo.ConditionInfo> conditionInfos2;
            if (!ao.isChecked() && !forActivation)
                conditionInfos2 = null;
            else
                conditionInfos2 = ao.scrapeDataFromView();
            if (conditionInfos2 != null && !conditionInfos2.isEmpty())
                conditionInfos.addAll(conditionInfos2);
        }
        cp.conditions(conditionInfos);

        // The e-mail choice goes into the subscription's saved info, not into cp.
        m_deliverySection.saveToSubscription();
    }

    // Adds the default conditions of every section to the alert info
    public static void applyDefaults(AlertInfo cp){
        // Each section's static applyDefaults checks its own state flag and only appends to cp.
        // Calling this twice on one alert therefore adds the defaults twice.
        if (cp == null)
            return;
        MarketSectionAdapter.applyDefaults(cp);
        AccountSectionAdapter.applyDefaults(cp);
        PositionSectionAdapter.applyDefaults(cp);
        TradeSectionAdapter.applyDefaults(cp);
    }

    /**
     * Returns null when cp is null or has no default delivery. A notifyDefaultType of 1 picks the
     * e-mail label and any other value picks the text label. The result reads as the label, a
     * colon and a space, then the destination.
     */
    public static String formatAlertDestination(AlertInfo cp) {
        if (null != cp && cp.isDefaultDeliveryAvailable()) {
            int destinationId = cp.notifyDefaultType().intValue() == 1 ? R.string.E_MAIL_TO : R.string.TEXT_TO;
            String whereTo = L.getString(destinationId);
            return whereTo + ": " + cp.notifyDefaultDestination();
        }
        return null;
    }

    /**
     * Base for a section that has a toggle, a status text showing ON or OFF, and a label. Clicking
     * the header or the status holder flips the toggle. Any slider or range change reported
     * through onChanged turns the section on, so editing a value enables that section.
     */
    public abstract static class SectionAdapterOnOff extends SectionAdapter implements CompoundButton.OnCheckedChangeListener, SeekBarAdapter.OnChangedListener {
        public final TextView m_status;
        public final TextView m_label;
        public final CompoundButton m_toggle;
        public final View m_header;
        public final View m_statusHolder;
        /**
         * Theme colours: m_onValue is the status colour when on, m_offValue is used for both
         * status and label when off, and m_primaryColor is the label colour when on.
         */
        public final int m_onValue;
        public final int m_offValue;
        public final int m_primaryColor;

        public void setChecked(boolean value) {
            m_toggle.setChecked(value);
        }

        public boolean isChecked() {
            return m_toggle.isChecked();
        }

        @Override
        public void onChanged() {
            setChecked(true);
        }

        /**
         * The last id names the clickable status holder. The status, label and holder are looked
         * up through the provider, while the toggle and header are looked up inside the section
         * view, so every section layout must contain R.id.on_off and R.id.header.
         */
        public SectionAdapterOnOff(IMtaProvider provider, int sectionId, int statusId, int labelId, int statusHolderId) {
            super(provider, sectionId);
            m_statusHolder = provider.findViewById(statusHolderId);
            // The click handler reads m_toggle only when clicked, and by then the field has been
            // assigned further down.
            m_statusHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_toggle.setChecked(!m_toggle.isChecked());
                }
            });
            m_status = (TextView) provider.findViewById(statusId);
            m_label = (TextView) provider.findViewById(labelId);
            m_toggle = m_section.findViewById(R.id.on_off);
            m_header = m_section.findViewById(R.id.header);
            m_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_toggle.setChecked(!m_toggle.isChecked());
                }
            });
            // Every toggle change, including setChecked calls made from code, passes through
            // onCheckedChanged and so refreshes the status text and colours.
            m_toggle.setOnCheckedChangeListener(this);
            m_onValue = BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.colorAccent);
            m_offValue = BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.secondary_text);
            m_primaryColor = BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.primary_text);
            // The colours must be read before this call, because applyValue uses them to paint the
            // initial state.
            applyValue();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applyValue();
        }

        /**
         * Paints the ON or OFF text and colours from the toggle's current value. This is final so
         * the constructor's call cannot reach a subclass override before that subclass has set its
         * fields.
         */
        public final void applyValue() {
            boolean checked = m_toggle.isChecked();
            m_status.setText(checked ? R.string.ON : R.string.OFF);
            m_status.setTextColor(checked ? m_onValue : m_offValue);
            m_label.setTextColor(checked ? m_primaryColor : m_offValue);
        }

        public abstract void init();

        public void destroy() {
        }

        /**
         * A null state means nothing was stored for this section id.
         */
        public void restore(IMtaSubscription ims) {
            Boolean ss = ims.getSectionState(m_section.getId());
            if (ss != null)
                setChecked(ss);
        }

        public void save(IMtaSubscription ims) {
            ims.setSectionState(m_section.getId(), isChecked());
        }

        public abstract void scrapeDataToView(AlertInfo cp);

        public final void applyDefaults(AlertInfo cp, MtaDefaults.BaseMtaDefaults defaults) {
            // Defaults are applied only before the initial MTA is created and while the alert is inactive
            if (!Config.INSTANCE.initialMtaCreated() && AlertStatus.isInactive(cp.status()))
                applyDefaultsInt(cp, defaults);
        }

        /**
         * By default a section takes its on/off state from the defaults. The market section
         * overrides this to also add lines.
         */
        public void applyDefaultsInt (AlertInfo cp, MtaDefaults.BaseMtaDefaults defaults) {
            setChecked(defaults.state());
        }


        public abstract List<AlertInfo.ConditionInfo> scrapeDataFromView();
    }

    /**
     * Shows one MarketLineAdapter row per contract inside m_contractBounds. The rows list and the
     * container must stay in step, so each add or remove touches both.
     */
    public static class MarketSectionAdapter extends SectionAdapterOnOff implements View.OnClickListener {
        public final List<MarketLineAdapter> m_linesList = new LinkedList<>();
        public final ViewGroup m_contractBounds;
        public final IMtaProvider m_provider;

        public MarketSectionAdapter(IMtaProvider provider, int sectionId, int statusId, int labelId, int notifId) {
            super(provider, sectionId, statusId, labelId, notifId);
            m_provider = provider;
            m_contractBounds = (ViewGroup) provider.findViewById(R.id.contract_bounds);
            // Starts from an empty container so only rows created by addLine are shown.
            m_contractBounds.removeAllViews();
            TextView tf = (TextView) provider.findViewById(R.id.mkt_notify);
            // The notify message text carries ${start} and ${end} markers that replaceWithPrimary
            // turns into a coloured span.
            tf.setText(replaceWithPrimary(L.getString(R.string.MKT_NOTIFY_MSG_MTA), BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.primary_text)));
            View view = provider.findViewById(R.id.add_contract);
            view.setOnClickListener(this);
        }

        /**
         * Removes every row and unchecks the section. After this call, scrapeDataFromView returns
         * an empty list until lines are added again.
         */
        @Override
        public void init() {
            m_contractBounds.removeAllViews();
            m_linesList.clear();
            setChecked(false);
        }

        /**
         * Each row writes itself as conidEx;description;from;to| and the rows are joined in list
         * order. getNotCheckedConditions reads the same format back.
         */
        public void saveNotChecked() {
            String notChecked = "";
            if (!isChecked()) {
                StringBuilder sb = new StringBuilder();
                for(MarketLineAdapter la : m_linesList)
                    la.scrapeFromView(sb);
                notChecked = sb.toString();
            }
            Config.INSTANCE.mtaNotChecked(notChecked);
        }

        /**
         * Every condition is copied into filtered, and the section is marked checked if any
         * condition is a percent-change one; addLines keeps only those. When no rows result, rows
         * saved while the section was unchecked are restored, leaving the toggle off. Only if
         * there are still no rows are defaults applied, which may add default contracts and set
         * the toggle from the defaults' state.
         */
        @Override
        public void scrapeDataToView(AlertInfo cp) {
            boolean checked = false;

            AbstractCollection<AlertInfo.ConditionInfo> all = cp.conditions();

            List<AlertInfo.ConditionInfo> filtered = new ArrayList<>();
            for (AlertInfo.ConditionInfo condition : all) {
                filtered.add(condition);
                if (condition.type().intValue() == ConditionType.CONDITION_PERCENT_CHANGE.key())
                    checked = true;
            }

            MtaDefaults.MktDefaults defaults = mtaDefaults().mktDefaults();
            addLines(filtered, defaults);

            if (m_linesList.isEmpty()) {
                List<AlertInfo.ConditionInfo> conditionInfos = getNotCheckedConditions();
                if (conditionInfos != null)
                    addLines(conditionInfos, defaults);
                if (m_linesList.isEmpty())
                    applyDefaults(cp,  defaults);
            }
            else
                setChecked(checked);
        }

        /**
         * Splits the Config string on '|' into entries and each entry on ';'. The first four
         * pieces give the contract id, description, from and to. An entry with fewer than four
         * pieces, or with a bound that is not a number, is logged and skipped. The method returns
         * null, not an empty list, when no entry is valid, including when nothing is stored. For
         * example, "X;Desc;-2.0;3.0|" gives the conditions built for contract X with bounds -2.0
         * and 3.0.
         */
        public static List<AlertInfo.ConditionInfo> getNotCheckedConditions() {
            String notch = Config.INSTANCE.mtaNotChecked();
            List<AlertInfo.ConditionInfo> conditionInfos = null;
            StringTokenizer st = new StringTokenizer(BaseUtils.notNull(notch), "|");
            while(st.hasMoreElements()) {
                String condtext = st.nextToken();
                try {
                    String[] split = condtext.split(";");
                    if (split.length >= 4) {
                        String conidExStr = split[0];
                        String description = split[1];
                        String fromStr = split[2];
                        String toStr = split[3];
                        List<AlertInfo.ConditionInfo> list = MtaSubscriptionLogic.createMarketNotifyConditions(conidExStr, description, Float.parseFloat(fromStr), Float.parseFloat(toStr));
                        if (null == conditionInfos)
                            conditionInfos = new ArrayList<>(list);
                        else
                            conditionInfos.addAll(list);
                    }
                    else
                        S.err("invalid line formaf of NotCheckedConditions: '" + condtext + "'");
                }
                catch (NumberFormatException e) {
                    S.err("invalid data in NotCheckedConditions: '" + condtext + "', " + e, e);
                }
            }
            return conditionInfos;
        }

        /**
         * Only percent-change conditions become rows; conditions of other types in the same list
         * are ignored here.
         */
        public final void addLines(List<AlertInfo.ConditionInfo> cp, MtaDefaults.MktDefaults defaults){
            for (AlertInfo.ConditionInfo condition : cp)
                if (BaseUtils.equals(condition.type(), ConditionType.CONDITION_PERCENT_CHANGE.key()))
                    addLine(defaults, condition);
        }

        /**
         * Any defaults passed to this section must be MktDefaults; the cast throws
         * ClassCastException otherwise.
         */
        @Override
        public void applyDefaultsInt (AlertInfo cp, MtaDefaults.BaseMtaDefaults defaults) {
            applyDefaultsInt(cp, (MtaDefaults.MktDefaults)defaults);
        }

        /**
         * Adds the default contracts to cp, shows each one as a row, then sets the toggle from the
         * defaults' state through the base method.
         */
        public void applyDefaultsInt(AlertInfo cp, MtaDefaults.MktDefaults defaults) {
            List<AlertInfo.ConditionInfo> conditions = applyMktDefaults(cp, defaults);
            for (AlertInfo.ConditionInfo condition : conditions)
                addLine(defaults, condition);
            super.applyDefaultsInt(cp, defaults);
        }

        /**
         * Pairs contract ids with descriptions by index, up to the shorter of the two lists, and
         * gives every pair the same from and to bounds. If either list is null, nothing is added.
         * The new conditions are appended to cp and also returned so the caller can show them as
         * rows. For example, three ids and two descriptions give two contracts.
         */
        public static List<AlertInfo.ConditionInfo> applyMktDefaults(AlertInfo cp, MtaDefaults.MktDefaults defaults){
            List<AlertInfo.ConditionInfo> added = new ArrayList<>();
            List<String> cids = defaults.defConidex();
            List<String> cnames = defaults.defDescription();
            if (cids != null && cnames != null){
                float from = defaults.from();
                float to = defaults.to();
                int size = Math.min(cids.size(), cnames.size());
                for (int i = 0; i < size; i++){
                    List<AlertInfo.ConditionInfo> conditionInfos =
                            MtaSubscriptionLogic.createMarketNotifyConditions(cids.get(i), cnames.get(i), from, to);
                    cp.conditions().addAll(conditionInfos);
                    added.addAll(conditionInfos);
                }
            }
            return added;
        }

        /**
         * Concatenates the conditions of every row in the order the rows were added.
         */
        public List<AlertInfo.ConditionInfo> scrapeDataFromView() {
            List<AlertInfo.ConditionInfo> result = new ArrayList<>();
            for (MarketLineAdapter la : m_linesList)
                result.addAll(la.scrapeFromView());
            return result;
        }

        @Override
        public void onClick(View v) {
            m_provider.addContract();
        }

        /**
         * Looks for an existing row with the same conidEx, so the "<=" and ">=" conditions of one
         * contract end up on a single row. A missing row is inflated without attaching it to the
         * container, then added explicitly, and the row is created before the value is parsed. A
         * value that cannot be parsed is logged and treated as 0. The "<=" operator sets the lower
         * bound and ">=" sets the upper bound; any other operator leaves both bounds unchanged.
         */
        public final void addLine(MtaDefaults.IMinMaxStep defaults, AlertInfo.ConditionInfo condition) {
            MarketLineAdapter mla = null;
            for (MarketLineAdapter la : m_linesList) {
                if (BaseUtils.equals(la.m_condition.conidEx(), condition.conidEx())) {
                    mla = la;
                    break;
                }
            }

            if (null == mla) {
                View view = LayoutInflater.from(m_provider.getActivity()).inflate(R.layout.mta_mkt_line, m_contractBounds, false);
                m_contractBounds.addView(view);
                mla = new MarketLineAdapter(view, condition, defaults, this);
                m_linesList.add(mla);
            }

            float value;
            try {
                value = Float.parseFloat(condition.value());
            } catch (Exception e) {
                value = 0;
                S.err("Change Value is wrong for:" + condition, e);
            }

            if (S.isNull(value))
                return;
            if (BaseUtils.equals(condition.operator(), "<="))
                mla.m_bounds.setFrom(value);
            else if (BaseUtils.equals(condition.operator(), ">="))
                mla.m_bounds.setTo(value);

            mla.m_bounds.applyValue();
        }

        /**
         * Unlike the instance applyDefaults, this checks only the defaults' state flag, not Config
         * or the alert status, and it touches no rows or toggle.
         */
        public static void applyDefaults(AlertInfo cp) {
            MtaDefaults.MktDefaults defaults = mtaDefaults().mktDefaults();
            if (defaults.state()) {
                applyMktDefaults(cp, defaults);
            }
        }

        /**
         * An inner class, so each row reaches its section's container and row list directly when
         * it is deleted.
         */
        public class MarketLineAdapter implements View.OnClickListener {
            public final View m_line;
            public final RangeAdapter m_bounds;
            public final AlertInfo.ConditionInfo m_condition;
            public final int m_secondaryColor;

            /**
             * The listener passed in is the market section, so moving either bound turns the
             * section on. The bounds show one decimal with a percent suffix and take their limits
             * from the defaults.
             */
            public MarketLineAdapter(View view, AlertInfo.ConditionInfo condition, MtaDefaults.IMinMaxStep defaults, SeekBarAdapter.OnChangedListener listener) {
                m_line = view;
                m_condition = condition;
                m_secondaryColor = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.secondary_text);

                view.findViewById(R.id.delete).setOnClickListener(this);

                m_bounds = new RangeAdapter(view, R.id.bounds, listener);

                m_bounds.setSuffix("%");
                m_bounds.setPrefix(null);
                m_bounds.setMinMaxStep(defaults);
                m_bounds.setDecimalDigits(1);
                m_bounds.applyValue();

                String contractDescription = BaseUIUtil.forceLTRTextDirection(condition.contractDescription()).toString();
                TextView tf = view.findViewById(R.id.contract);
                // Everything from the first '(' onward is drawn in the secondary colour at 0.9
                // size. For "ABC (NASDAQ)" that styles "(NASDAQ)"; with no '(' the split returns
                // the whole string and the styled range is empty.
                String[] v = contractDescription.split("\\(", 2);
                SpannableString str = new SpannableString(contractDescription);
                str.setSpan(new ForegroundColorSpan(m_secondaryColor), v[0].length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new RelativeSizeSpan(0.9f), v[0].length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tf.setText(str);
            }

            /**
             * Builds the conditions from the bounds currently on screen, not from the condition
             * the row was created with.
             */
            public List<AlertInfo.ConditionInfo> scrapeFromView() {
                float from = m_bounds.getFrom();
                float to = m_bounds.getTo();
                return MtaSubscriptionLogic.createMarketNotifyConditions(m_condition.conidEx(), m_condition.contractDescription(), from, to);
            }

            /**
             * Writes the entry format that getNotCheckedConditions parses. A ';' or '|' inside the
             * description would shift the fields when the string is read back.
             */
            public void scrapeFromView(StringBuilder sb) {
                sb.append(m_condition.conidEx()).append(";").append(m_condition.contractDescription()).append(";");
                sb.append(m_bounds.getFrom()).append(";");
                sb.append(m_bounds.getTo()).append("|");
            }

            /**
             * Deleting a row removes both its view and its adapter. Deleting also counts as an
             * edit, so the section is turned on.
             */
            @Override
            public void onClick(View v) {
                m_contractBounds.removeView(m_line);
                m_linesList.remove(this);
                setChecked(true);
            }
        }
    }

    /**
     * A section with no controls of its own; when it is on it always contributes the single trade
     * condition.
     */
    public static class TradeSectionAdapter extends SectionAdapterOnOff {

        public TradeSectionAdapter(IMtaProvider provider, int sectionId, int statusId, int labelId, int notifyId) {
            super(provider, sectionId, statusId, labelId, notifyId);
        }

        /**
         * Defaults are considered only when the alert has no conditions at all. Because
         * updateFromAlertInfo runs the market, account and position sections first, defaults they
         * append to cp are already counted here.
         */
        @Override
        public void scrapeDataToView(AlertInfo cp) {
            if (cp.hasTradeCondition())
                setChecked(true);
            if (cp.conditions().isEmpty()) {
                applyDefaults(cp, mtaDefaults().tradeDefaults());
            }
        }

        /**
         * Returns a fixed-size, one-element list; callers copy it with addAll and never grow it.
         */
        public List<AlertInfo.ConditionInfo> scrapeDataFromView() {
            return Arrays.asList(AlertInfo.TRADE_CONDITION);
        }

        /**
         * Appends the shared trade condition when the trade defaults are on.
         */
        public static void applyDefaults(AlertInfo cp) {
            if(mtaDefaults().tradeDefaults().state())
                cp.conditions().add(AlertInfo.TRADE_CONDITION);
        }

        /**
         * There are no widgets besides the toggle, so there is nothing to reset.
         */
        @Override
        public void init() {
        }
    }

    /**
     * One percent range whose lower and upper bounds become the two position-notify conditions.
     */
    public static class PositionSectionAdapter extends SectionAdapterOnOff {
        public final RangeAdapter m_dailyChange;


        /**
         * Starts at -5 to 5 in steps of 0.5; scrapeDataToView later replaces these limits with the
         * position defaults.
         */
        public PositionSectionAdapter(IMtaProvider provider, int sectionId, int statusId, int labelId, int notifyId) {
            super(provider, sectionId, statusId, labelId, notifyId);
            m_dailyChange = new RangeAdapter(m_section, R.id.daily_change, this);

            m_dailyChange.setSuffix("%");
            m_dailyChange.setMinMaxStep(-5, 5, 0.5f);
            m_dailyChange.setDecimalDigits(1);
            m_dailyChange.applyValue();

            TextView tf = (TextView) provider.findViewById(R.id.pos_notify);
            tf.setText(replaceWithPrimary(L.getString(R.string.POS_NOTIFY_MSG_MTA), BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.primary_text)));
        }

        /**
         * Resets the range to -2 and 2. The toggle is left as it is.
         */
        @Override
        public void init() {
            m_dailyChange.set(-2, 2);
        }

        /**
         * The limits come from the defaults first, so values read from the alert are placed within
         * the current limits. Each position-notify condition turns the section on and moves the
         * bound its operator names. An unparsable value is logged and used as 0. If no such
         * condition exists, the range falls back to the default bounds and defaults may set the
         * toggle.
         */
        @Override
        public void scrapeDataToView(AlertInfo cp) {
            MtaDefaults.PositionDefaults defaults = mtaDefaults().positionDefaults();
            m_dailyChange.setMinMaxStep(defaults);

            // Read the daily change bounds from the position notify conditions
            for (AlertInfo.ConditionInfo condition : (List<AlertInfo.ConditionInfo>) cp.conditions()) {
                if (BaseUtils.equals(condition.type(), ConditionType.MTA_POSITION_NOTIFY.key())) {

                    float value;
                    try {
                        value = Float.parseFloat(condition.value());
                    } catch (Exception e) {
                        value = 0;
                        S.err("Change Value is wrong for:" + condition, e);
                    }

                    if (S.isNull(value))
                        continue;

                    if (BaseUtils.equals(condition.operator(), "<="))
                        m_dailyChange.setFrom(value);
                    else if (BaseUtils.equals(condition.operator(), ">="))
                        m_dailyChange.setTo(value);
                    setChecked(true);
                }
            }

            if (!isChecked()) {
                m_dailyChange.set(defaults.from(), defaults.to());
                applyDefaults(cp, defaults);
            }
            m_dailyChange.applyValue();
        }

        public List<AlertInfo.ConditionInfo> scrapeDataFromView() {
            return mkConditions(m_dailyChange.getFrom(), m_dailyChange.getTo());
        }

        /**
         * Builds two conditions joined with logicBind "o": the left bound with "<=" and the right
         * bound with ">=". For example, (-2, 2) gives values "-2.0" and "2.0".
         */
        public static List<AlertInfo.ConditionInfo> mkConditions(float left, float right) {
            AlertInfo.ConditionInfo cond1 = new AlertInfo.ConditionInfo();
            cond1.type(ConditionType.MTA_POSITION_NOTIFY.key());

            cond1.value(String.valueOf(left));
            cond1.operator("<=");
            cond1.logicBind("o");

            AlertInfo.ConditionInfo cond2 = new AlertInfo.ConditionInfo();
            cond2.type(ConditionType.MTA_POSITION_NOTIFY.key());

            cond2.value(String.valueOf(right));
            cond2.operator(">=");
            cond2.logicBind("o");

            return Arrays.asList(cond1, cond2);
        }

        /**
         * Appends the two default-bound conditions only when the position defaults are on.
         */
        public static void applyDefaults(AlertInfo cp) {
            MtaDefaults.PositionDefaults defaults = mtaDefaults().positionDefaults();
            if(defaults.state()) {
                List<AlertInfo.ConditionInfo> conditions = mkConditions(defaults.from(), defaults.to());
                cp.conditions().addAll(conditions);
            }
        }
    }

    /**
     * Lets the user send alerts either to a typed e-mail address or to the account's default
     * delivery method. The two checkboxes are kept mutually exclusive by m_checkBoxListener.
     */
    public static class DeliverySectionAdapter extends SectionAdapter {
        public EditText m_editorEmail;
        public CompoundButton m_checkBoxEmail;
        public CompoundButton m_checkBoxDefaultMethod;
        public TextView m_textViewDefMethod;
        public View m_defaultMethodContainer;
        public View m_emailContainer;
        public final IMtaProvider m_provider;
        public View m_separator;

        public DeliverySectionAdapter(IMtaProvider provider, int sectionId) {
            super(provider, sectionId);
            m_provider = provider;
            m_separator = m_section.findViewById(R.id.separator);
            m_checkBoxDefaultMethod = m_section.findViewById(R.id.default_method_check_id);
            m_checkBoxEmail = m_section.findViewById(R.id.email_check_id);
            m_defaultMethodContainer = m_section.findViewById(R.id.default_method_row_container);
            m_emailContainer = m_section.findViewById(R.id.email_container_id);
            m_editorEmail = m_section.findViewById(R.id.entry_edit);
            m_textViewDefMethod = m_section.findViewById(R.id.default_method_id);
        }

        /**
         * Both listeners are detached while the boxes are set from code, so these setChecked calls
         * do not re-enter this method. Whichever box fired ends up checked and the other
         * unchecked. Clicking an already checked box therefore cannot clear it, and one choice
         * always stays selected. Both listeners are then reattached.
         */
        public final CompoundButton.OnCheckedChangeListener m_checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int id = buttonView.getId();
                m_checkBoxEmail.setOnCheckedChangeListener(null);
                m_checkBoxDefaultMethod.setOnCheckedChangeListener(null);

                // Click on Email Check Box - selecting email; clear default if set
                // Click on Default Check Box - selecting default; clear email if set
                if (id == R.id.email_check_id) {
                    m_checkBoxEmail.setChecked(true);
                    m_checkBoxDefaultMethod.setChecked(false);
                } else if (id == R.id.default_method_check_id) {
                    m_checkBoxEmail.setChecked(false);
                    m_checkBoxDefaultMethod.setChecked(true);
                }
                // Restore listeners
                m_checkBoxEmail.setOnCheckedChangeListener(this);
                m_checkBoxDefaultMethod.setOnCheckedChangeListener(this);
            }
        };

        /**
         * Listeners are attached before the boxes are set below, so those setChecked calls pass
         * through m_checkBoxListener and the last change decides the result.
         */
        public void init(AlertInfo cp) {
            m_checkBoxEmail.setOnCheckedChangeListener(m_checkBoxListener);
            m_checkBoxDefaultMethod.setOnCheckedChangeListener(m_checkBoxListener);
            m_defaultMethodContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_checkBoxDefaultMethod.setChecked(true);
                }
            });

            m_emailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_checkBoxEmail.setChecked(true);
                }
            });

            m_editorEmail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    m_checkBoxEmail.setChecked(true);
                }
            });


            // When no default method exists, the default row, separator and e-mail checkbox are
            // hidden and the e-mail container is aligned right, leaving only the address field.
            boolean defaultMethodAvailable = cp != null && cp.isDefaultDeliveryAvailable();

            if (defaultMethodAvailable) {
                m_defaultMethodContainer.setVisibility(View.VISIBLE);
                m_textViewDefMethod.setText(formatAlertDestination(cp));
            } else {
                m_defaultMethodContainer.setVisibility(View.GONE);
                m_separator.setVisibility(View.GONE);
                m_checkBoxEmail.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_emailContainer.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }

            // The alert's own e-mail takes priority. The address saved in Config is only shown as
            // a starting value when the alert has none.
            String devEmail = cp != null ? cp.email() : null;
            final boolean emailAvailable = !BaseUtils.isNull(devEmail);

            if (emailAvailable) {
                m_editorEmail.setText(devEmail);
            } else {
                String email = Config.INSTANCE.email();
                if (!BaseUtils.isNull(email))
                    m_editorEmail.setText(email);
            }
            // E-mail is chosen when the alert has an address or when no default exists. For
            // example, with a default available and no alert e-mail, unchecking e-mail makes the
            // listener check e-mail again, and the next block then checks the default, which
            // leaves only the default selected.
            m_checkBoxEmail.setSelected(emailAvailable || !defaultMethodAvailable);
            m_checkBoxEmail.setChecked(emailAvailable || !defaultMethodAvailable);

            if (defaultMethodAvailable) {
                m_checkBoxDefaultMethod.setSelected(!emailAvailable);
                m_checkBoxDefaultMethod.setChecked(!emailAvailable);
            }
        }

        /**
         * Stores the typed address when the e-mail box is checked and an empty string otherwise.
         * Nothing is stored when the provider has no subscription. The method returns true in
         * every case.
         */
        public boolean saveToSubscription() {
            String notifyEmail = m_checkBoxEmail.isChecked() ? m_editorEmail.getText().toString() : "";
            AlertInfo preference = null;
            IMtaSubscription mtaSubscription = m_provider.subscription();
            if (mtaSubscription != null)
                preference = mtaSubscription.getOrCreateSavedInfo();
            if (preference != null) {
                // Set up email
                preference.email(notifyEmail);
            }
            return true;
        }
    }

    /**
     * Holds a margin-cushion slider, a daily profit-and-loss range and a time-zone picker. All
     * three values go into each of its conditions.
     */
    public static class AccountSectionAdapter extends SectionAdapterOnOff implements View.OnClickListener {

        /**
         * The index of m_timeZone in AlertsUtility.getTimezones(), set by setTimeZone and handed
         * to the picker as its preselected row.
         */
        public int m_timezoneSelectedIndex;
        public int m_primaryColor;
        public int m_secondaryColor;
        public final RangeAdapter m_acctDailyPnl;
        public final SeekBarAdapter m_marginCushion;
        public TextView m_timeZoneTf;

        public TimeZoneSelectDialog m_timeZoneDialog;
        /**
         * The time zone written into every condition that scrapeDataFromView builds.
         */
        public String m_timeZone;

        public AccountSectionAdapter(IMtaProvider provider, int sectionId, int statusId, int labelId, int notifyId) {
            super(provider, sectionId, statusId, labelId, notifyId);
            m_primaryColor = BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.primary_text);
            m_secondaryColor = BaseUIUtil.getColorFromTheme(provider.getActivity(), R.attr.secondary_text);


            View view = provider.findViewById(R.id.margin_cushion);
            TextView tf = (TextView) provider.findViewById(R.id.acc_notify);
            tf.setText(replaceWithPrimary(L.getString(R.string.ACCT_NOTIFY_MSG_MTA), m_primaryColor));

            // SeekBarAdapter progress goes in opposite direction, so we need to check and update progress
            m_marginCushion = new SeekBarAdapter(view, this) {
                @Override
                public float getValueInt() {
                    int seekBarVal = m_seekBar.getProgress();
                    return m_max - (seekBarVal * m_step);
                }

                @Override
                public void set(float valueInt) {
                    // An out-of-range value is only logged; the progress is still set from the
                    // truncated quotient.
                    if (valueInt < m_min || valueInt > m_max)
                        S.err("SeekBarAdapter progress=" + valueInt + ", is out of min-max range [" + m_min + "-" + m_max + "]");


                    int seekBarVal = (int) ((m_max - valueInt) / m_step);
                    m_seekBar.setProgress(seekBarVal);
                }
            };
            m_marginCushion.setSuffix("%");
            m_marginCushion.setMinMaxStep(1, 99, 1);
            m_marginCushion.applyValue();

            // A range from -100000 to 100000 in steps of 500, shown with one decimal and a K
            // suffix, together with the extra 1000 argument passed here.
            m_acctDailyPnl = new RangeAdapter(m_section, R.id.acct_daily_pnl, 1000, this);
            m_acctDailyPnl.setDecimalDigits(1);
            m_acctDailyPnl.setSuffix("K");
            m_acctDailyPnl.setMinMaxStep(-100000, 100000, 500f);
            m_acctDailyPnl.applyValue();

            View timeZoneHolder = m_section.findViewById(R.id.time_zone_panel);
            timeZoneHolder.setOnClickListener(this);
            m_timeZoneTf = m_section.findViewById(R.id.time_zone_value);

            // Shows the time-zone tooltip above the field when there is room: it is
            // bottom-anchored at the screen height minus the field's top y. When the toast's
            // measured height plus 20 pixels would pass the top of the screen, the toast is
            // top-anchored at y instead. For example, with y 100 and height 150, the result is
            // -70, so the top placement is used. When getView returns null, the bottom placement
            // is used.
            m_section.findViewById(R.id.time_zone_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int[] locations = new int[2];
                    m_timeZoneTf.getLocationOnScreen(locations);
                    int y = locations[1];


                    Context context = m_section.getContext();
                    Toast toast = Toast.makeText(context, L.getString(R.string.TIMEZONE_TOOLTIP), Toast.LENGTH_LONG);
                    DisplayMetrics displayMetrics = BaseUIUtil.getDisplayDimension(provider.getActivity());

                    Integer toastPlaceY = null;
                    View testView = toast.getView();
                    if (testView != null) {
                        testView.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                        toastPlaceY = y - testView.getMeasuredHeight() - 20;
                    }

                    if (toastPlaceY != null && toastPlaceY < 0)
                        toast.setGravity(Gravity.TOP, 0, y);
                    else
                        toast.setGravity(Gravity.BOTTOM, 0, displayMetrics.heightPixels - y);
                    toast.show();
                }
            });
        }

        /**
         * The slider and range limits are set from the defaults before values are read from the
         * alert. A margin condition sets the slider to the absolute value of its integer. A
         * profit-and-loss condition moves the bound its operator names. Either kind turns the
         * section on, even when its value failed to parse.
         */
        @Override
        public void scrapeDataToView(AlertInfo cp) {
            MtaDefaults.MarginDefaults marginDefaults = mtaDefaults().marginDefaults();
            m_marginCushion.setMinMaxStep(marginDefaults);

            MtaDefaults.DailyPnlDefaults pnlDefaults = mtaDefaults().dailyPnlDefaults();
            m_acctDailyPnl.setMinMaxStep(pnlDefaults);


            String timeZone = null;
            for (AlertInfo.ConditionInfo condition : (List<AlertInfo.ConditionInfo>) cp.conditions()) {
                Integer conditionType = condition.type();

                if (BaseUtils.equals(conditionType, ConditionType.CONDITION_MARGIN.key())) {
                    try {
                        int value = Integer.parseInt(condition.value());
                        m_marginCushion.set(Math.abs(value));
                    }
                    catch (Exception e) {
                        S.err("Percent value is wrong for:" + condition, e);
                    }
                    // The first non-empty time zone found on a margin or profit-and-loss condition
                    // wins.
                    if (BaseUtils.isNull(timeZone))
                        timeZone = condition.timeZone();
                    setChecked(true);
                    continue;
                }

                if (BaseUtils.equals(conditionType, ConditionType.MTA_DAILY_PNL_NOTIFY.key())) {

                    float value;
                    try {
                        value = Float.parseFloat(condition.value());
                    } catch (Exception e) {
                        value = 0;
                        S.err("Change Value is wrong for:" + condition, e);
                    }

                    if (!S.isNull(value)) {
                        if (BaseUtils.equals(condition.operator(), "<="))
                            m_acctDailyPnl.setFrom(value);
                        else if (BaseUtils.equals(condition.operator(), ">="))
                            m_acctDailyPnl.setTo(value);
                    }

                    if (BaseUtils.isNull(timeZone))
                        timeZone = condition.timeZone();
                    setChecked(true);
                }
            }

            // With no account conditions, both controls return to their defaults. The toggle
            // follows the profit-and-loss defaults' state, because those are the defaults passed
            // here.
            if (!isChecked()) {
                m_marginCushion.set(marginDefaults.defVal());
                m_acctDailyPnl.set(pnlDefaults.from(), pnlDefaults.to());
                applyDefaults(cp, pnlDefaults);
            }
            m_marginCushion.applyValue();
            m_acctDailyPnl.applyValue();
            setBaseCurrency(cp.baseCcurrency());

            // Fall back to the system time zone
            if (BaseUtils.isNull(timeZone))
                timeZone = AlertsUtility.getTimezoneName(TimeZone.getDefault());

            timeZone = AlertsUtility.matchTimezone(timeZone);
            setTimeZone(timeZone);
        }

        /**
         * Strips any earlier " (...)" suffix from the label text and appends the currency in
         * brackets, in the secondary colour at 0.9 size. For example, a label reading "Daily P&L
         * (USD)" with "EUR" becomes "Daily P&L (EUR)". A null or empty currency leaves the label
         * unchanged.
         */
        public final void setBaseCurrency(String currency) {
            if (BaseUtils.isNull(currency))
                return;

            TextView tfLabel = m_section.findViewById(R.id.acct_daily_pnl_label);

            String text = tfLabel.getText().toString();

            int index = text.indexOf('(');
            if (index != -1)
                text = text.substring(0, index).trim();

            SpannableString str = new SpannableString(text + " (" + currency + ")");
            str.setSpan(new ForegroundColorSpan(m_secondaryColor), text.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(0.9f), text.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tfLabel.setText(str);
            m_section.invalidate();
        }

        /**
         * Uses the time zone last passed to setTimeZone, not the text shown in the field.
         */
        public List<AlertInfo.ConditionInfo> scrapeDataFromView() {
            return mkConditions(m_marginCushion.getValue(), m_acctDailyPnl.getFrom(), m_acctDailyPnl.getTo(), m_timeZone);
        }

        /**
         * Returns the two profit-and-loss bounds first and the margin condition last; all three
         * share the time zone and logicBind "o". The margin is truncated to an int, so 12.7 is
         * stored as "12".
         */
        public static List<AlertInfo.ConditionInfo> mkConditions(float marginCushion, float acctDailyPnlFrom, float acctDailyPnlTo, String timeZone) {
            AlertInfo.ConditionInfo cond1 = new AlertInfo.ConditionInfo();
            cond1.type(ConditionType.CONDITION_MARGIN.key());
            cond1.value(String.valueOf((int)marginCushion));
            cond1.operator("<=");
            cond1.logicBind("o");
            cond1.timeZone(timeZone);

            AlertInfo.ConditionInfo cond2 = new AlertInfo.ConditionInfo();
            cond2.type(ConditionType.MTA_DAILY_PNL_NOTIFY.key());
            cond2.value(String.valueOf(acctDailyPnlFrom));
            cond2.operator("<=");
            cond2.logicBind("o");
            cond2.timeZone(timeZone);

            AlertInfo.ConditionInfo cond3 = new AlertInfo.ConditionInfo();
            cond3.type(ConditionType.MTA_DAILY_PNL_NOTIFY.key());
            cond3.value(String.valueOf(acctDailyPnlTo));
            cond3.operator(">=");
            cond3.logicBind("o");
            cond3.timeZone(timeZone);
            return Arrays.asList(cond2, cond3, cond1);
        }

        /**
         * Resets the slider, currency label and range to fixed starting values and turns the
         * section off.
         */
        @Override
        public void init() {
            setChecked(false);
            m_marginCushion.set(10);
            setBaseCurrency("USD");
            m_acctDailyPnl.setFrom(-10_000);
            m_acctDailyPnl.setTo(10_000);
        }

        /**
         * If either the margin or the profit-and-loss defaults are on, all three conditions are
         * added, using the system time zone.
         */
        public static void applyDefaults(AlertInfo cp) {
            MtaDefaults safety = mtaDefaults();
            MtaDefaults.MarginDefaults marginDefaults = safety.marginDefaults();
            MtaDefaults.DailyPnlDefaults pnlDefaults = safety.dailyPnlDefaults();

            if (marginDefaults.state() || pnlDefaults.state()) {
                String defaultTimeZone = AlertsUtility.getTimezoneName(TimeZone.getDefault());
                List<AlertInfo.ConditionInfo> conditions = mkConditions(marginDefaults.defVal(), pnlDefaults.from(), pnlDefaults.to(), defaultTimeZone);
                cp.conditions().addAll(conditions);
            }
        }

        /**
         * Closes an open time-zone dialog so it does not outlive the screen.
         */
        @Override
        public void destroy() {
            dismissTimeZoneDialogIfNeeded();
        }

        public final void dismissTimeZoneDialogIfNeeded() {
            if (null != m_timeZoneDialog)
                m_timeZoneDialog.dismiss();
        }

        /**
         * Each click builds a fresh adapter and dialog, closing any earlier one first. The adapter
         * receives this section as its callback and the current index as its selection.
         */
        @Override
        public void onClick(View view) {
            BaseTimeZoneAdapter timezoneAdapter = new TimeZoneSelectDialog.MtaTimeZoneAdapter(m_timeZoneTf.getContext(), AlertsUtility.getTimezones(), this);
            timezoneAdapter.selectedIndex(m_timezoneSelectedIndex);
            dismissTimeZoneDialogIfNeeded();
            m_timeZoneDialog = new TimeZoneSelectDialog(timezoneAdapter, m_timeZoneTf.getContext(), R.string.SELECT_TIME_ZONE);
            m_timeZoneDialog.show();
        }

        /**
         * The field shows a message naming the company when the zone counts as the same as the
         * company's. Otherwise it shows the zone name followed by a down-pointing triangle.
         */
        public void setTimeZone(String timeZone) {
            m_timeZone = timeZone;
            m_timezoneSelectedIndex = ArrayUtils.indexOf(AlertsUtility.getTimezones(), timeZone);
            if (BaseUIUtil.isEqualTimeZone(timeZone))
                m_timeZoneTf.setText(L.getString(R.string.MTA_SAME_TIMEZONE_SELECTION, CL.getWhiteLabeled("${companyName}")));
            else
                m_timeZoneTf.setText(timeZone + " \u25bc");
        }
    }

    /**
     * Keeps the root view of one section, found through the provider by its id; subclasses look up
     * their own widgets inside it.
     */
    public abstract static class SectionAdapter {

        public final View m_section;

        public SectionAdapter(IMtaProvider view, int sectionId) {
            m_section = view.findViewById(sectionId);
        }
    }

    /**
     * The start index is taken before its marker is removed, and the end index is taken after, so
     * both point into the final text. For example, "Notify ${start}me${end} now" gives "Notify me
     * now" with 7 to 9, that is "me", coloured. If either marker is missing, the text comes back
     * with no span.
     */
    public static SpannableString replaceWithPrimary(String text, int color) {
        String sstart = "${start}";
        String send = "${end}";
        int s = text.indexOf(sstart);
        text = text.replace(sstart, "");
        int e = text.indexOf(send);
        text = text.replace(send, "");

        SpannableString spannableString = new SpannableString(text);
        if (s >= 0 && e >= 0)
            spannableString.setSpan(new ForegroundColorSpan(color), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

}
