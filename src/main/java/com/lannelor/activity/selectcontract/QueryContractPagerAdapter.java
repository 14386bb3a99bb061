/*
 * Feeds a ViewPager2 with one page per search-result tab, where each page is a RecyclerView that
 * shows that tab's ContractTypesBaseAdapter. reInitViews replaces the adapters and titles together
 * from one ordered map, so they stay index-aligned. Binding a page tells its adapter the titles of
 * the neighbouring tabs, and passes the searched-ticker pattern to company adapters.
 */
package com.lannelor.activity.selectcontract;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class QueryContractPagerAdapter extends RecyclerView.Adapter<QueryContractPagerAdapter.ViewHolder> {
    /**
     * Index i here matches title i in m_titles.
     */
    public final List m_adapters = new ArrayList<ContractTypesBaseAdapter>();
    /**
     * Null until reInitViews runs, so it must run before getPageTitle or any bind.
     */
    public String[] m_titles;
    public Pattern m_searchedTickerExp;

    @NonNull
    @Override
    public QueryContractPagerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_search_list, parent, false);
        return new QueryContractPagerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind((ContractTypesBaseAdapter) m_adapters.get(position), position, m_searchedTickerExp);
    }

    @Override
    public int getItemCount() {
        return m_adapters.size();
    }

    public CharSequence getPageTitle(int position) {
        return m_titles[position];
    }

    /**
     * @noinspection unchecked
     */
    public void reInitViews(LinkedHashMap map, Pattern searchedTickerExp) {
        m_adapters.clear();
        m_adapters.addAll(map.values());
        // keySet and values of the same LinkedHashMap iterate in the same insertion order, which
        // keeps each title aligned with its adapter.
        m_titles = (String[]) map.keySet().toArray(new String[]{});
        m_searchedTickerExp = searchedTickerExp;
        // A full refresh, since any number of tabs can change at once.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RecyclerView m_contentView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The page layout's root must be a RecyclerView for this cast to hold.
            m_contentView = (RecyclerView) itemView;
        }

        /**
         * Edge pages get only one neighbour. For example, with titles [Instrument, STK, ETF],
         * position 1 gets prev "Instrument" and next "ETF", while position 0 gets only next "STK".
         */
        public void bind(ContractTypesBaseAdapter adapter, final int position, Pattern searchedTickerExp) {
            if (position > 0) {
                adapter.prev(m_titles[position - 1]);
            }

            if (position < m_titles.length - 1) {
                adapter.next(m_titles[position + 1]);
            }

            m_contentView.setAdapter(adapter);

            if (adapter instanceof ContractTypesCompanyAdapter) {
                ((ContractTypesCompanyAdapter) adapter).searchedTickerExp(searchedTickerExp);
            }
        }
    }


}
