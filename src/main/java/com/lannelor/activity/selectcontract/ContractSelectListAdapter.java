/*
 * Feeds a RecyclerView that lists contract results below a fixed selectors view and a results
 * header, optionally followed by a show-more row and a Select button row. addContracts stores the
 * full list under a lock and runs m_filter with the current mode, which either caps the visible
 * rows or shows them all. publishResults copies the outcome into m_contractsToDisplay, the list
 * that every position lookup reads. getItemCount, getItemViewType and getItem share one position
 * layout, and row taps record m_selectedContract and notify the ContractSelectListener.
 */
package com.lannelor.activity.selectcontract;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.SaveDiscardButtonsAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.BaseUiContractSelector.ContractDescriptionWrapper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.connection.util.BaseUtils;

import contract.ContractDescription;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

public class ContractSelectListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread. The
     * full list is therefore copied under its lock before filtering, and the displayed list is
     * replaced only in publishResults.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final Filter m_filter = new Filter() {

        @Override
        public Filter.FilterResults performFiltering(final CharSequence constraint) {
            // Stored before filtering, so isShowedAll, getItemCount and onSaveInstanceState all
            // reflect the most recently requested mode.
            m_filterConstraint = constraint;

            final List<ContractDescriptionWrapper> allContracts;
            synchronized (m_allContracts) {
                // The snapshot is taken under the same lock that addContracts uses, so a
                // concurrent replacement cannot change the list while it is being iterated.
                allContracts = new ArrayList<>(m_allContracts);
            }

            final Filter.FilterResults filterResults = new Filter.FilterResults();
            final List<ContractDescriptionWrapper> filteredValues = new ArrayList<>();

            if (BaseUtils.equals(m_filterConstraint, SHOW_ALL_CONTRACTS)) {
                filteredValues.addAll(allContracts);
            } else if (BaseUtils.equals(m_filterConstraint, SHOW_LESS_CONTRACTS_IF_NEEDED)) {
                // Caps the list at m_maxRowsForLessContracts, but each continuous-future contract
                // beyond the cap replaces the last kept row that is not a continuous future, so
                // such contracts stay visible.
                // Example with limit 5 and one continuous future at index 7: rows 0-3 plus that
                // future.
                if (allContracts.size() > m_maxRowsForLessContracts) {
                    for (final var entry : allContracts) {
                        if (filteredValues.size() < m_maxRowsForLessContracts) {
                            filteredValues.add(entry);
                        } else {
                            if (isContinuousFuture(entry)) {
                                // Walks back from the end to the latest kept row that is not a
                                // continuous future. If every kept row is one, index ends at -1,
                                // nothing is removed and the list grows past the cap.
                                int index = filteredValues.size() - 1;
                                while (index >= 0 && isContinuousFuture(filteredValues.get(index))) {
                                    index--;
                                }
                                if (index >= 0) {
                                    filteredValues.remove(index);
                                }
                                // Appending at size() places the future after the remaining kept
                                // rows, not at its original place in the full list.
                                filteredValues.add(filteredValues.size(), entry);
                            }
                        }
                    }
                } else {
                    // At or below the cap nothing is hidden, so the two list sizes match and
                    // isShowedAll becomes true, which removes the show-more row.
                    filteredValues.addAll(allContracts);
                }
            } else {
                // An unrecognised constraint falls back to showing every contract and logs the
                // constraint that was received.
                filteredValues.addAll(allContracts);
                S.err("ContractSelectListAdapter.Filter: unknown filter-constraint=" + constraint);
            }

            filterResults.values = filteredValues;
            filterResults.count = filteredValues.size();
            return filterResults;
        }

        @Override
        public void publishResults(final CharSequence constraint, final Filter.FilterResults filterResults) {
            // Null values leave the current rows in place. Otherwise the display list is rebuilt
            // and the whole list redrawn, because both the row count and the view types at the
            // tail can change.
            if (filterResults.values != null) {
                m_contractsToDisplay.clear();
                m_contractsToDisplay.addAll((Collection<ContractDescriptionWrapper>) filterResults.values);
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Bottom row holding the Select button, whose press goes to ContractSelectListener.onSave.
     * getItemViewType only produces this row when m_needMassContracts is false.
     */
    public class BottomSectionViewHolder extends RecyclerView.ViewHolder {
        public BottomSectionViewHolder(final View itemView) {
            super(itemView);

            new SaveDiscardButtonsAdapter(
                    itemView,
                    L.getString(R.string.SELECT).toUpperCase(),
                    () -> m_contractSelectListener.onSave(),
                    null,
                    null);
            itemView.setBackground(null);
        }
    }

    /**
     * Row for one contract. Tapping the row or its heart button looks up the holder's current
     * position, stores that contract as the selection, and calls onSelected or onPlusSelected
     * respectively.
     */
    public class ContractViewHolder extends RecyclerView.ViewHolder {

        public final View m_container;
        public final FixedColumnTextView m_description1TextView;
        public final FixedColumnTextView m_description2TextView;
        public final View m_hearthView;
        public final boolean m_quickAddActionEnabled;

        public ContractViewHolder(final View view, final boolean quickAddActionEnabled) {
            super(view);
            m_container = view;
            m_description1TextView = view.findViewById(R.id.description_1);
            m_description2TextView = view.findViewById(R.id.description_2);
            m_hearthView = view.findViewById(R.id.hearth_button);
            m_quickAddActionEnabled = quickAddActionEnabled;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is not currently bound to a valid adapter
                    // position, for example while it is being removed, so the tap is ignored.
                    final int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        m_selectedContract = getItem(position);
                        m_contractSelectListener.onSelected(m_selectedContract);
                    }
                }
            });
            m_hearthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        m_selectedContract = getItem(position);
                        m_contractSelectListener.onPlusSelected(m_selectedContract);
                    }
                }
            });
        }

        /**
         * Each branch sets the text or visibility of every view it depends on, so a recycled
         * holder keeps nothing from the contract it showed before.
         */
        public void update(final ContractDescriptionWrapper contractDescOpt) {
            final ContractDescription contractDesc = contractDescOpt != null ? contractDescOpt.contractDescription(): null;
            if (contractDesc == null) {
                m_description1TextView.setText(L.getString(R.string.NO_DATA));
                m_description2TextView.setVisibility(View.GONE);
                m_hearthView.setVisibility(View.GONE);
                return;
            }
            final String contractMonth = contractDesc.contractMonth();
            if (BaseUtils.isNotNull(contractMonth)) {
                m_description1TextView.setText(
                        contractDesc.symbol() + " " + StringUtils.insertInfinitySymbol(contractMonth));
                final String expDate = contractDesc.expirationDate();
                if (BaseUtils.isNotNull(expDate)) {
                    m_description2TextView.setText(
                            BaseUtils.isNotNull(contractDesc.contFutProps()) ?
                                    StringUtils.insertInfinitySymbol(expDate) :
                                    expDate);
                    m_description2TextView.setVisibility(View.VISIBLE);
                } else {
                    m_description2TextView.setVisibility(View.GONE);
                }
            } else {
                // Without a month, the wrapper's own toString supplies the only line shown.
                m_description1TextView.setText(
                        contractDescOpt.toString());
                m_description2TextView.setVisibility(View.GONE);
            }
            if (m_quickAddActionEnabled) {
                m_hearthView.setVisibility(View.VISIBLE);
            } else {
                m_hearthView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback passed to the constructor. It receives the tapped contract, the heart-button
     * contract, and the Select button press.
     */
    public interface ContractSelectListener {
        void onSelected(ContractDescriptionWrapper selectedValue);

        void onPlusSelected(ContractDescriptionWrapper selectedValue);

        void onSave();
    }

    public class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView m_contractListResultsCaption;

        /**
         * The title depends on isBondsType. The results caption starts hidden until update
         * receives a size above one.
         */
        public ListHeaderViewHolder(final View itemView, final boolean isBondsType) {
            super(itemView);

            final TextView selectContractTitle = itemView.findViewById(R.id.selectContractTitle);
            selectContractTitle.setText(isBondsType ? R.string.SELECT_INSTRUMENT : R.string.SELECT_CONTRACT);
            m_contractListResultsCaption = itemView.findViewById(R.id.resultsQtyCaption);

            m_contractListResultsCaption.setVisibility(View.GONE);
        }

        @SuppressLint("StringFormatInvalid")
        public void update(final int size) {
            // The count is shown only for two or more results and is formatted with
            // NumberUtils.DEFAULT_LOCALE. onBindViewHolder passes the total number of contracts,
            // not the number displayed, so a capped list showing 5 of 12 reports 12.
            m_contractListResultsCaption.setVisibility(size > 1 ? View.VISIBLE : View.GONE);
            m_contractListResultsCaption.setText(L.getString(R.string.RESULTS, NumberFormat.getNumberInstance(
                    NumberUtils.DEFAULT_LOCALE).format(size)));
        }
    }

    /**
     * Row whose button switches the filter to show-all mode. Once isShowedAll becomes true,
     * getItemViewType no longer produces this row.
     */
    public class ShowMoreViewHolder extends RecyclerView.ViewHolder {
        public ShowMoreViewHolder(final View itemView) {
            super(itemView);

            final Button button = itemView.findViewById(R.id.showMoreButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showAllContracts();
                }
            });
        }
    }

    private final static String SHOW_ALL_CONTRACTS = "SHOW_ALL_CONTRACTS";

    private final static String SHOW_LESS_CONTRACTS_IF_NEEDED = "SHOW_LESS_CONTRACTS_IF_NEEDED";

    /**
     * Bundle key under which the current filter mode is saved and restored.
     */
    private final static String SHOW_CONTRACT_CONSTRAINT = "SHOW_CONTRACT_CONSTRAINT";

    public final boolean m_isBondsType;

    public final boolean m_quickAddActionEnabled;

    public final ContractSelectListener m_contractSelectListener;

    public final List<ContractDescriptionWrapper> m_contractsToDisplay = new ArrayList<>();

    public final List<ContractDescriptionWrapper> m_allContracts = new ArrayList<>();

    /**
     * Inflated once in the constructor and reused as the only content of position 0.
     */
    public ViewGroup m_selectorsView;

    /**
     * Row cap for the less-contracts mode; continuous futures beyond it may still be appended.
     */
    public int m_maxRowsForLessContracts = 5;

    /**
     * When true, no bottom Select row is added. Both getItemCount and getItemViewType read this
     * flag.
     */
    public boolean m_needMassContracts = true;

    /**
     * The last contract tapped through its row or heart button, returned by getSelectedItem.
     */
    public ContractDescriptionWrapper m_selectedContract;

    public CharSequence m_filterConstraint;

    public ContractSelectListAdapter(
            final Context context,
            final ContractSelectListener contractSelectListener,
            final boolean quickAddActionEnabled,
            final boolean isBondsType) {
        m_contractSelectListener = contractSelectListener;
        // Starts in capped mode, so the first addContracts call hides rows beyond
        // m_maxRowsForLessContracts, apart from any continuous futures kept by the filter.
        m_filterConstraint = SHOW_LESS_CONTRACTS_IF_NEEDED;
        m_quickAddActionEnabled = quickAddActionEnabled;
        // The view is inflated without a parent, so its width and height parameters are set
        // explicitly here.
        m_selectorsView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.contract_select_selectors, null);
        m_selectorsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_isBondsType = isBondsType;
    }

    /**
     * Replaces the full list under the lock the filter uses for its snapshot, then refilters with
     * the current mode. A show-all choice therefore survives new results.
     */
    public void addContracts(final List<ContractDescriptionWrapper> contracts) {
        synchronized (m_allContracts) {
            m_allContracts.clear();
            m_allContracts.addAll(contracts);
        }
        getFilter().filter(m_filterConstraint);
    }

    /**
     * Positions 0 and 1 hold the selectors and the header, so contract rows start at 2: position 2
     * maps to index 0 of m_contractsToDisplay. Any other row type yields null.
     */
    public ContractDescriptionWrapper getItem(final int pos) {
        if (getItemViewType(pos) == 0) 
            return m_contractsToDisplay.get(pos - 2);
        else
            return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder retVal = null;

        // View types are 0 for a contract row, 1 for selectors, 2 for the bottom Select section, 3
        // for show-more and 4 for the header. Any other value leaves the holder null.
        switch (viewType) {
        case 0:
            final View viewToInflate =
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.contract_select_list_row, parent, false);
            viewToInflate.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            retVal = new ContractViewHolder(viewToInflate, m_quickAddActionEnabled);
            break;

        case 1:
            // Wraps the single selectors view created in the constructor instead of inflating a
            // new one.
            retVal = new RecyclerView.ViewHolder(m_selectorsView) {};
            break;

        case 4:
            final View headerView =
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.contract_select_list_header, parent, false);
            retVal = new ListHeaderViewHolder(headerView, m_isBondsType);
            break;

        case 2:
            final View bottomSectionView =
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.bottom_section, parent, false);
            retVal = new BottomSectionViewHolder(bottomSectionView);
            break;

        case 3:
            final View showMoreView =
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.contract_select_show_more, parent, false);
            retVal = new ShowMoreViewHolder(showMoreView);
            break;

        default:
            break;

        }
        return retVal;
    }

    @Override
    public int getItemViewType(final int pos) {
        // Example with 12 contracts, 5 shown and m_needMassContracts false: the count is
        // 2+5+1+1=9, so position 8 is the bottom row, 7 is show-more and 2 to 6 are contracts.
        // With m_needMassContracts true, show-more takes the last position instead.
        if (pos == 0) {
            return 1;
        } else if (pos == 1) {
            return 4;
        } else if (pos == getItemCount() - 1 && !m_needMassContracts) {
            return 2;
        } else if ((pos == getItemCount() - 1 && m_needMassContracts || pos == getItemCount() - 2 && !m_needMassContracts) && !isShowedAll()) {
            return 3;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        // Only contract rows and the header need binding. The selectors, show-more and bottom rows
        // are fully set up when they are created.
        switch (getItemViewType(pos)) {
        case 0: {
            final ContractDescriptionWrapper contract = getItem(pos);
            if (contract != null) {
                ((ContractViewHolder) holder).update(contract);
            }
            break;
        }
        case 4: {
            ((ListHeaderViewHolder) holder).update(m_allContracts.size());
            break;
        }
        default:
            break;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void showAllContracts() {
        getFilter().filter(SHOW_ALL_CONTRACTS);
    }

    @Override
    public int getItemCount() {
        // Counts two fixed rows, then the displayed contracts, then one show-more row unless all
        // are shown, then one bottom row unless m_needMassContracts is set. This must match the
        // positions that getItemViewType assigns.
        return 2 + m_contractsToDisplay.size() + (isShowedAll() ? 0 : 1) + (m_needMassContracts ? 0 : 1);
    }

    public boolean isShowedAll() {
        // Also true when capping hid nothing, for example 4 contracts under a cap of 5.
        return BaseUtils.equals(m_filterConstraint, SHOW_ALL_CONTRACTS) ||
                m_allContracts.size() == m_contractsToDisplay.size();
    }

    public Filter getFilter() {
        return m_filter;
    }

    /**
     * Null-checks the wrapper and its description; a contract counts as a continuous future when
     * contFutProps is present.
     */
    private static boolean isContinuousFuture(final ContractDescriptionWrapper entry) {
        return entry != null && entry.contractDescription() != null && BaseUtils.isNotNull(entry.contractDescription().contFutProps());
    }

    public void onRestore(final Bundle bundle) {
        if (bundle != null) {
            // A missing key falls back to capped mode. Refiltering applies the restored mode to
            // whatever contracts are already stored.
            m_filterConstraint = bundle.getString(SHOW_CONTRACT_CONSTRAINT, SHOW_LESS_CONTRACTS_IF_NEEDED);
            getFilter().filter(m_filterConstraint);
        }
    }

    public void onSaveInstanceState(final Bundle outState) {
        if (outState != null) {
            // Saves the mode as a string, using capped mode when no constraint is set.
            outState.putString(SHOW_CONTRACT_CONSTRAINT, m_filterConstraint != null ? m_filterConstraint.toString() : SHOW_LESS_CONTRACTS_IF_NEEDED);
        }
    }

    public ContractDescriptionWrapper getSelectedItem() {
        return m_selectedContract;
    }

    public void needMassContracts(final boolean flag) {
        // Only stores the flag; getItemCount and getItemViewType use the new value on their next
        // call.
        m_needMassContracts = flag;
    }

    public ViewGroup selectorsView() {
        return m_selectorsView;
    }
}
