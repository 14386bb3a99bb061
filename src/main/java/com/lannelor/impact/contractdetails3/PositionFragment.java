/*
 * Shows the position section of a contract details screen: shares, cost basis, average price,
 * market value, daily and unrealized P&L, and sell-all and swap buttons. Each record update goes
 * through bindPosition, which picks a PositionData source: either the whole contract, or the
 * partition allocation whose id matches the last one kept in partition preferences.
 * updateVisibility then hides the panel when the shares text is empty or "0"; otherwise
 * updateDisplay fills the fields and buttons. Picking a partition in a bottom-sheet picker runs
 * selectPartition, which saves the id and redraws from the same record. The fragment and its panel
 * holder share the allocation list, the selected allocation and the last selected id.
 */
package com.lannelor.impact.contractdetails3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ai.PartitionAllocation;
import ai.PartitionAllocations;

import at.AppLog;

import com.lannelor.activity.contractdetails.ContractDetailsFormatter;
import com.lannelor.activity.contractdetails.ContractDetailsPanel;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.handydsa.AppSettings;
import com.lannelor.handydsa.R;
import com.lannelor.shared.account.PartitionDataBottomSheetDialogFragment;
import com.lannelor.shared.account.PartitionItem;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.d.ValueField;
import com.lannelor.shared.i.ResourceUtils;
import com.lannelor.shared.orders.swap.SwapBottomSheetDialogFragment;
import com.lannelor.shared.persistent.PartitionPreferences;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.PartitionSelection;
import com.lannelor.shared.ui.component.ValueVisibility;
import com.lannelor.shared.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import o.AccountManager;
import o.ContractRecord;

import org.json.JSONException;

public class PositionFragment extends BaseContractDetailsFragment
{
    /**
     * Id of the synthetic "total" entry in the partition picker; it is also the default selection
     * when nothing was saved.
     */
    private static final String TOTAL_POSITION_ID = "*";
    /**
     * Resolved once, when the class is loaded, and reused for the picker entry and the partition
     * name label.
     */
    private static final String TOTAL_POSITION_NAME = ResourceUtils.getString(R.string.TOTAL);

    private PositionPanelHolder m_positionPanelHolder;

    /**
     * Read from preferences when the view is created and rewritten by selectPartition;
     * bindPosition matches allocations against it on every record update.
     */
    private String m_lastSelectedPartitionId = TOTAL_POSITION_ID;
    /**
     * Set only by bindPosition when the record supports partitions and has allocations; the picker
     * and selectPartition iterate over it.
     */
    private List<PartitionAllocation> m_allocations;
    /**
     * Null means the total position is shown; otherwise the allocation whose figures feed the
     * panel and whose value is passed along when an order is created.
     */
    private PartitionAllocation m_selectedAllocation = null;

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // updateUiFromRecord skips binding until this holder exists, so records that arrive
        // earlier are ignored.
        m_positionPanelHolder = new PositionPanelHolder(view);

        PartitionPreferences settings = UserPersistentStorage.getPartitionPreferences();
        // A missing preferences object and a missing stored id both fall back to the total entry
        // on the next line.
        String lastSelectedPartitionId = (settings == null) ? null : settings.getLastSelectedPartitionId();
        m_lastSelectedPartitionId = (lastSelectedPartitionId == null) ? TOTAL_POSITION_ID : lastSelectedPartitionId;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looks up a picker the fragment manager already holds under this tag and hooks its
        // selection callback back to this panel, because a sheet opened earlier would otherwise
        // have no listener attached here.
        PartitionDataBottomSheetDialogFragment bottomSheetDialogFragment = (PartitionDataBottomSheetDialogFragment) getParentFragmentManager().findFragmentByTag("PartitionBottomSheetDialogFragment");

        if (bottomSheetDialogFragment != null) {
            bottomSheetDialogFragment.setOnPartitionSelectListener((listOfItems, item, view)->{
                m_positionPanelHolder.selectPartition(item);
            });
        }
    }

    @Override
    public void updateUiFromRecord(ContractRecord contractRecord)
    {
        if (m_positionPanelHolder != null)
            m_positionPanelHolder.bindPosition(contractRecord);
    }

    @Override
    protected RoRwSwitchLogic createRoRwSwitchLogic()
    {
        return new RoRwSwitchLogic(this) {
            @Override
            protected boolean handleIntent(Activity activity, Intent intent)
            {
                // When the base logic does not consume the intent, the swap sheet is opened, for
                // example after onSwapClicked switched a read-only account. The method reports the
                // intent as handled either way.
                if(super.handleIntent(activity, intent))
                    return true;

                if(m_positionPanelHolder != null)
                    m_positionPanelHolder.showSwapSheet();

                return true;
            }
        };
    }

    /**
     * Lets updateDisplay read one set of texts and flags, whether the figures come from the whole
     * contract or from one partition allocation.
     */
    private static interface PositionData {
        String getSharesText();
        String getCostBasisText();
        String getAvgPriceText();
        String getMarketValueText();
        String getDailyPnlText();
        String getUnrealizedPnlText();
        String getCurrencyPrefix();
        boolean isSwapAvailable();
        boolean isSellAllAvailable();
        Boolean canSwap();
    }

    /**
     * Contract-level figures; the shares text goes through ContractDetailsFormatter rather than a
     * raw getter.
     */
    private static class ContractPositionData implements PositionData {
        private final ContractRecord contract;

        ContractPositionData(ContractRecord contract) {
            this.contract = contract;
        }

        @Override public String getSharesText() { return ContractDetailsFormatter.formatShares(contract); }
        @Override public String getCostBasisText() { return contract.getCostBasis(); }
        @Override public String getAvgPriceText() { return contract.getAvgPrice(); }
        @Override public String getMarketValueText() { return contract.getMarketValue(); }
        @Override public String getDailyPnlText() { return contract.getDailyPnl(); }
        @Override public String getUnrealizedPnlText() { return contract.getUnrealizedPnl(); }
        @Override public String getCurrencyPrefix() { return contract.getCurrencyPrefix(); }

        @Override public boolean isSellAllAvailable() { return contract.isSellAllAvailable(); }
        @Override public boolean isSwapAvailable() { return ContractDetailsFragment.isSwapAvailable(contract); }
        @Override public Boolean canSwap() { return contract.canSwap(); }
    }

    /**
     * Figures for a single partition. The currency prefix is always empty, and the swap button is
     * never shown for a partition.
     */
    private static class AllocationPositionData implements PositionData {
        private final ContractRecord contract;
        private final PartitionAllocation allocation;

        AllocationPositionData(ContractRecord contract, PartitionAllocation allocation) {
            this.contract = contract;
            this.allocation = allocation;
        }

        @Override public String getSharesText() { return allocation.getShares(); }
        @Override public String getCostBasisText() { return allocation.getCostBasis(); }
        @Override public String getAvgPriceText() { return allocation.getAvgPrice(); }
        @Override public String getMarketValueText() { return allocation.getMarketValue(); }
        @Override public String getDailyPnlText() { return allocation.getDailyPnl(); }
        @Override public String getUnrealizedPnlText() { return allocation.getUnrealizedPnl(); }
        @Override public String getCurrencyPrefix() { return ""; }

        @Override public boolean isSellAllAvailable() { return allocation.isSellAllAvailable(); }
        @Override public boolean isSwapAvailable() { return false; }
        /**
         * Swapping from a partition needs both the contract to allow it and sell-all to be
         * available on that allocation.
         */
        @Override public Boolean canSwap() { return contract.canSwap() && allocation.isSellAllAvailable(); }
    }

    /**
     * Binds position values into the shared ContractDetailsPanel layout, colours gains and losses
     * alike, and decorates values with a sign, currency and detail text.
     */
    private class PositionPanelHolder extends ContractDetailsPanel {

        private ContractRecord contractRecord;
        private final View view;
        /**
         * Theme colour returned for both positive and negative values, so P&L figures are not
         * coloured by sign.
         */
        private final int strongColor;
        private String currencyCode;

        private final Button buySellAllButton;
        private final View swapButton;
        private final View partitionsDropdownContainer;
        private final TextView partitionNameView;

        /**
         * Each field factory binds one value view by id with ValueVisibility.HIDE; the two -1
         * arguments go to ValueField unchanged.
         */
        @Override protected ValueField createDailyPnlField(View root) {
            return new ValueField(root, R.id.daily_pnl_value, -1, -1, ValueVisibility.HIDE);
        }

        @Override protected ValueField createCostBasisField(View root) {
            return new ValueField(root, R.id.cost_basis_value, -1, -1, ValueVisibility.HIDE);
        }

        @Override protected ValueField createAvgPriceField(View root) {
            return new ValueField(root, R.id.avg_price_value, -1, -1, ValueVisibility.HIDE);
        }

        @Override protected ValueField createMarketValueField(View root) {
            return new ValueField(root, R.id.mkt_value_value, -1, -1, ValueVisibility.HIDE);
        }

        @Override protected ValueField createUnrealizedPnlField(View root) {
            return new ValueField(root, R.id.unrealized_pnl_value, -1, -1, ValueVisibility.HIDE);
        }

        @Override protected ValueField createRealizedPnlField(View root) {
            return new ValueField(root, R.id.realized_pnl_value, -1, -1, ValueVisibility.HIDE);
        }

        PositionPanelHolder(View rootView)
        {
            super(rootView);
            this.view = rootView;

            strongColor = AppUtils.getThemeColor(rootView, R.attr.impact_fg_strong);

            buySellAllButton = rootView.findViewById(R.id.buy_sell_all_btn);
            buySellAllButton.setOnClickListener(this::onBuySellAllClicked);

            swapButton = rootView.findViewById(R.id.swap_btn);
            // No record is bound yet at this point. updateDisplay later sets this button's
            // visibility and enabled state from the bound data.
            AppUtils.setVisible(swapButton, ContractDetailsFragment.isSwapAvailable(contractRecord));
            swapButton.setEnabled(false);
            swapButton.setOnClickListener(this::onSwapClicked);

            partitionsDropdownContainer = rootView.findViewById(R.id.partitions_dropdown_container);
            partitionNameView = rootView.findViewById(R.id.partitionName);

            if (partitionsDropdownContainer != null) {
                partitionsDropdownContainer.setVisibility(View.GONE);
            }
        }

        private void onBuySellAllClicked(View view)
        {
            createBuyOrder();
        }

        private void onSwapClicked(View view)
        {
            // A read-only account goes through the role switch first; handleIntent in
            // createRoRwSwitchLogic then opens the swap sheet.
            if(AccountManager.getCurrentAccount().isReadOnly())
                roRwSwitchLogic().activate((Bundle) null);
            else
                showSwapSheet();
        }

        private void createBuyOrder()
        {
            ContractDetailsContainer detailsContainer = getContainer();
            // Does nothing when no container is available; the selected allocation is passed on,
            // or null when the total position is shown.
            if(detailsContainer != null)
                detailsContainer.createOrder('B', true, m_selectedAllocation);
        }

        private void showSwapSheet() {
            // Does nothing until bindPosition has stored a record.
            if(contractRecord != null)
                SwapBottomSheetDialogFragment.newContractInstance(contractRecord, getParentFragmentManager());
        }

        /**
         * Must run before any formatter is called, since formatShares and formatCostBasis read
         * contractRecord and formatCurrency reads currencyCode.
         */
        void bindPosition(ContractRecord contractRecord)
        {
            this.contractRecord = contractRecord;
            this.currencyCode = contractRecord.getCurrencyCode();

            // The default source; it is replaced below only when a saved partition id matches one
            // of the allocations.
            PositionData dataSource = new ContractPositionData(contractRecord);
            boolean displayPartitions = false;

            if(ContractDetailsActivity2.supportPartitionedPortfolio(contractRecord))
            {
                PartitionAllocations partitionAllocations = contractRecord.getPartitionAllocations();
                if (partitionAllocations != null)
                {
                    m_allocations = partitionAllocations.getAllocations();
                    // Cleared before the search so an allocation from an earlier record is not
                    // kept when the id no longer matches.
                    m_selectedAllocation = null;
                    for(PartitionAllocation a : m_allocations) {
                        if(AppLog.isEqual(a.getId(), m_lastSelectedPartitionId)) {
                            m_selectedAllocation = a;
                            break;
                        }
                    }
                    // The dropdown is shown only with two or more allocations. With exactly one,
                    // the panel can still show that allocation's figures if its id matches the
                    // saved one, but the dropdown stays hidden.
                    displayPartitions = m_allocations.size() > 1;
                    // An id with no matching allocation, such as "*", shows the total label.
                    partitionNameView.setText(m_selectedAllocation == null ? TOTAL_POSITION_NAME : m_selectedAllocation.getName());
                    partitionsDropdownContainer.setOnClickListener(this::onPartitionDropdownClicked);
                    if(m_selectedAllocation != null)
                        dataSource = new AllocationPositionData(contractRecord, m_selectedAllocation);
                }
            }

            AppUtils.setVisible(partitionsDropdownContainer, displayPartitions);
            updateVisibility(contractRecord, dataSource);
        }

        private void onPartitionDropdownClicked(View view) {
            showPartitionPicker();
        }

        private void showPartitionPicker()
        {
            // The list is the total entry first, then one entry per allocation, in order.
            PartitionItem totalPositionItem = new PartitionItem(TOTAL_POSITION_ID, TOTAL_POSITION_NAME);
            ArrayList<PartitionItem> itemsList = new ArrayList<>();
            itemsList.add(totalPositionItem);
            PartitionItem selectedPartitionItem = totalPositionItem;
            for (PartitionAllocation a : m_allocations) {
                PartitionItem item  = new PartitionItem(a.getId(), a.getName());
                itemsList.add(item);
                // Compares references, so the preselected item is the entry built from the current
                // m_selectedAllocation; with no selection the total entry stays preselected.
                if(m_selectedAllocation == a)
                    selectedPartitionItem = item;
            }

            Bundle args = new Bundle();

            // The picker reads the list and the preselected item from these two keys.
            args.putSerializable("PARTITION_DATA_BOTTOMSHEETDIALOGFRAGMENT.LIST", itemsList);
            args.putSerializable("PARTITION_DATA_BOTTOMSHEETDIALOGFRAGMENT.SELECTED", selectedPartitionItem);

            PartitionDataBottomSheetDialogFragment.Companion.show(getParentFragmentManager(), args, this::onPartitionSelected);
        }

        private void onPartitionSelected(PartitionSelection partitionSelection, PartitionItem item, View view) {
            selectPartition(item);
        }

        private void selectPartition(PartitionItem item) {

            // The label takes the picked item's name directly, including the total entry's name.
            partitionNameView.setText(item.getName());

            final String itemId = item.getId();

            // Saved in memory and in preferences, so later record updates and new views reselect
            // the same partition.
            m_lastSelectedPartitionId = itemId;
            PartitionPreferences settings = UserPersistentStorage.getPartitionPreferences();
            if(settings != null) {
                settings.setLastSelectedPartitionId(itemId);
            }

            PartitionAllocation selectedAllocation = null;
            // No break, so when several allocations match, the last one wins; when none matches,
            // the contract-level figures are used.
            for(PartitionAllocation a : m_allocations)
                if(AppLog.matches(itemId, a.getId()))
                    selectedAllocation = a;

            m_selectedAllocation = selectedAllocation;

            // Redraws from the record stored by bindPosition, without waiting for a new record.
            PositionData dataSource = selectedAllocation == null ? new ContractPositionData(contractRecord) : new AllocationPositionData(contractRecord, selectedAllocation);
            updateVisibility(contractRecord, dataSource);
        }

        private void updateVisibility(ContractRecord contractRecord, PositionData dataSource)
        {
            String shares = dataSource.getSharesText();
            // Example: a shares text of "0" hides the whole panel and skips updateDisplay; "-100"
            // keeps it visible.
            final boolean hideMe = AppLog.isEmpty(shares) || AppLog.isEqual(shares, "0");
            // The visibility is set only when it actually changes.
            if(this.view.getVisibility() != (hideMe ? View.GONE : View.VISIBLE))
                this.view.setVisibility(hideMe ? View.GONE : View.VISIBLE);

            if(!hideMe) {
                ContractDetailsContainer detailsContainer = getContainer();
                if (detailsContainer != null)
                    updateDisplay(contractRecord, detailsContainer.getDisplayMode(contractRecord), dataSource);
            }
        }

        public void updateDisplay(ContractRecord contractRecord, int displayMode, PositionData dataSource)
        {
            // Null becomes empty so the startsWith check on the buy/sell-all label cannot fail.
            String shares = AppLog.nullToEmpty(dataSource.getSharesText());
            String costBasis = dataSource.getCostBasisText();
            String avgPrice = dataSource.getAvgPriceText();
            String marketValue = dataSource.getMarketValueText();
            String dailyPnl = dataSource.getDailyPnlText();
            String unrealizedPnl = dataSource.getUnrealizedPnlText();
            // The currency prefix appears only in detailed view; the allocation source always
            // supplies an empty one.
            String currency = AppSettings.getInstance().isDetailedView() ? dataSource.getCurrencyPrefix() : "";

            bindValues(contractRecord, displayMode, shares, costBasis, avgPrice, currency, dailyPnl, marketValue, unrealizedPnl);

            boolean showSwap = dataSource.isSwapAvailable();
            AppUtils.setVisible(this.swapButton, showSwap);
            if(showSwap)
            {
                Boolean canSwap = dataSource.canSwap();
                // A null answer from canSwap leaves the button disabled.
                this.swapButton.setEnabled(canSwap != null && canSwap.booleanValue());
            }

            boolean sellAllAvailable = dataSource.isSellAllAvailable();
            AppUtils.setVisible(this.buySellAllButton, sellAllAvailable);
            if(sellAllAvailable)
                this.buySellAllButton.setText(shares.startsWith("-") ? R.string.CLOSE_POSITION : R.string.SELL_ALL);
        }

        @Override
        protected boolean isBadgeHidden()
        {
            return false;
        }

        @Override
        protected int getSharesValueId()
        {
            return R.id.shares_value;
        }

        @Override
        protected int getDailyPnlValueId()
        {
            return R.id.daily_pnl_value;
        }

        @Override
        protected int getPositiveColor(String value, boolean semantically, boolean colorBlind)
        {
            return strongColor;
        }

        @Override
        protected int getNegativeColor(String value, boolean semantically, boolean colorBlind)
        {
            return strongColor;
        }

        @Override
        protected int getColor(boolean semantically, String value)
        {
            // Always passes false for semantically, whatever the caller asked for.
            return super.getColor(false, value);
        }

        @Override
        protected String formatShares(String value)
        {
            // The shares detail is appended only in detailed view, while the cost basis detail on
            // the next method is always appended when present.
            String detail = AppSettings.getInstance().isDetailedView() ? contractRecord.getSharesDetail() : null;
            return formatValue(value, detail);
        }

        @Override
        protected String formatCostBasis(String value)
        {
            return formatValue(value, contractRecord.getCostBasisDetail());
        }

        @Override
        protected String formatAvgPrice(String value)
        {
            return formatCurrency(value);
        }

        @Override
        protected String formatMarketValue(String value)
        {
            return formatCurrency(value);
        }

        @Override
        protected String formatDailyPnl(String value)
        {
            return formatCurrency(value);
        }

        @Override
        protected String formatUnrealizedPnl(String value)
        {
            return formatCurrency(value);
        }

        private String formatValue(String value, String detail)
        {
            if (AppLog.isNotEmpty(value))
            {
                // hasNonZeroDigit is true when all digits are zeros, so a value with a non-zero
                // digit and no minus gets a plus prefix: "12.50" shows as "+12.50", or "+$12.50"
                // under USD. Zero and negative values keep their own text.
                if (AppLog.isNotEmpty(value) && !value.startsWith("-") && !hasNonZeroDigit(value))
                {
                    // Example: with currency EUR and detail "D", "12" becomes "+12", then "+12
                    // EUR", then "+12 EUR (D)".
                    value = "+" + value;
                }
                value = formatCurrency(value);
                if (AppLog.isNotEmpty(detail))
                {
                    value += " (" + detail + ")";
                }
            }
            return value;
        }

        private String formatCurrency(String value)
        {
            // Values are left unchanged when either the value or the currency code is empty.
            if (AppLog.isNotEmpty(value) && AppLog.isNotEmpty(currencyCode))
            {
                if ("USD".equals(currencyCode))
                {
                    // Safe because the value was checked to be non-empty. Keeping the sign ahead
                    // of the symbol turns "-5" into "-$5" and "5" into "$5".
                    char sign = value.charAt(0);
                    if (sign == '+' || sign == '-')
                    {
                        value = sign + "$" + value.substring(1);
                    }
                    else
                    {
                        value = "$" + value;
                    }
                }
                else
                {
                    // Non-USD codes follow the value, so "12.50" with EUR becomes "12.50 EUR".
                    value = value + " " + currencyCode;
                }
            }
            return value;
        }

        // True when the value contains digits and all of them are zeros
        private boolean hasNonZeroDigit(String value)
        {
            boolean hasNullDigit = false;
            boolean hasNonZeroDigit = false;

            int len = value.length();
            for (int index = 0; index < len; ++index)
            {
                char ch = value.charAt(index);
                if (Character.isDigit(ch))
                {
                    if (ch == '0')
                    {
                        hasNullDigit = true;
                    }
                    else
                    {
                        hasNonZeroDigit = true;
                        // The first non-zero digit decides the answer, so scanning stops.
                        break;
                    }
                }
            }

            // Examples: "0.00" gives true, "0.10" gives false, and a value with no digits at all
            // gives false.
            return hasNullDigit && !hasNonZeroDigit;
        }

    }
}
