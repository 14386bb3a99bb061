/*
 * Shows a contract's initial and maintenance margin for the long and short sides as four value
 * rows. Each row is a MarginInfoData4 that pairs a side-specific market field with the combined
 * field for the same margin type, and shows whichever one the record makes visible. The rows are
 * created in onViewCreatedGuarded and dropped in onDestroyViewGuarded, so the list always matches
 * the current view. On every record update the whole section is hidden when the record carries no
 * margin JSON; otherwise each row refreshes itself. The section's subscription is a plain subclass
 * that only changes its logger name.
 */
package com.lannelor.activity.contractdetails4.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails2.ContractDetailsMarketField;
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;

import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDetails4MarginSectionFragment extends ContractDetails4BaseFragment<ContractDetails4SectionSubscription> {

    /**
     * One margin row: a side-specific field, a combined fallback field and the TextView that shows
     * the chosen value.
     */
    public static class MarginInfoData4 {
        public final ContractDetailsMarketField m_singleField;
        public final ContractDetailsMarketField m_compositeField;
        public final TextView m_value;

        public MarginInfoData4(final View view, ContractDetailsMarketField singleField, ContractDetailsMarketField field,
            int valueResId)
        {
            m_singleField = singleField;
            m_compositeField = field;
            // The TextView is looked up once, at construction, so the row belongs to the view it
            // was built with.
            m_value = view.findViewById(valueResId);
        }

        /**
         * The row is shown if either field is visible for this record. The side-specific value is
         * preferred, and the combined value is used otherwise. For example, if MARGIN_INITIAL_LONG
         * is not visible but MARGIN_INITIAL is, the long-initial row shows the combined initial
         * margin. When neither field is visible, the text is still set but the row is gone.
         */
        public void update(Record m_record) {
            boolean singleFieldVisible = m_singleField.visibleInUI(m_record);
            boolean compositeFieldVisible = m_compositeField.visibleInUI(m_record);
            boolean visible = singleFieldVisible || compositeFieldVisible;
            BaseUIUtil.visibleOrGone(m_value, visible);
            String strVal = singleFieldVisible ? m_singleField.recordValue(m_record) : m_compositeField.recordValue(m_record);
            m_value.setText(strVal);
        }
    }

    /**
     * Holds rows for the current view only; it is filled in onViewCreatedGuarded and cleared in
     * onDestroyViewGuarded.
     */
    private final List<MarginInfoData4> m_marginDataList = new ArrayList<>();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_margin_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.margin_info_icon), "android_margin_info", null, true);

        // The long and short rows of each margin type share the same combined field, so both rows
        // show the same number when only the combined value is available.
        m_marginDataList.addAll(Arrays.asList(
                new MarginInfoData4(view, ContractDetailsMarketField.MARGIN_INITIAL_LONG, ContractDetailsMarketField.MARGIN_INITIAL, R.id.long_initial_value),
                new MarginInfoData4(view, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, ContractDetailsMarketField.MARGIN_INITIAL, R.id.short_initial_value),
                new MarginInfoData4(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.long_maintenance_value),
                new MarginInfoData4(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.short_maintenance_value)
        ));
    }

    @Override
    public void onDestroyViewGuarded() {
        // Clearing matters because the rows hold TextViews of the view being destroyed. Without
        // it, a recreated view would add four more rows next to the stale ones.
        m_marginDataList.clear();
        super.onDestroyViewGuarded();
    }

    @Override
    public void updateFromRecordUi(Record m_record, MktDataChangesSet changes) {
        JSONObject marginJson = m_record.margin();
        // Toggles the section's root view, so a record without margin data hides all four rows at
        // once.
        BaseUIUtil.visibleOrGone(getView(), marginJson != null);
        if (marginJson == null) {
            return;
        }
        for (MarginInfoData4 data : m_marginDataList) {
            data.update(m_record);
        }
    }

    @Override
    public ContractDetails4SectionSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData cdData, Object... data) {
        // The margin subscription adds nothing beyond its logger name; it is built from the same
        // inputs as the base section subscription.
        return new ContractDetails4MarginSectionSubscription(key, fragLogic, cdData, fragLogic.getSectionDescriptor());
    }

    @Override
    public String loggerName() {
        return "ContractDetails4MarginSectionFragment";
    }

    public static class ContractDetails4MarginSectionSubscription extends ContractDetails4SectionSubscription {

        public ContractDetails4MarginSectionSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData cdData, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(key, fragLogic, cdData, sectionDescriptor);
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MarginSectionSubscription";
        }
    }
}
