/*
 * Supplies the pager's pages from a fixed array of ChainSettingsTab. Each position has its own
 * view type, so onCreateViewHolder builds each tab's layout through initLayout, and binding does
 * nothing. Page titles are resolved through L from each tab's title resource and are read by the
 * TabLayoutMediator in ChainSettingsLogic.
 */
package com.lannelor.activity.combo.chainsettings;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.i18n.L;

public class ChainSettingsPagerAdapter extends RecyclerView.Adapter {

    public ChainSettingsTab[] m_data;

    public ChainSettingsPagerAdapter(ChainSettingsTab[] data) {
        m_data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the position, so it directly indexes the tab whose layout is built.
        ChainSettingsTab tab = m_data[viewType];
        View tab_layout = tab.initLayout(parent);
        return new ViewHolder(tab_layout);
    }

    /**
     * Tab views are built with their content and never rebound to another tab.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    // Each page has its own view type, so every tab gets its own layout
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return m_data.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public CharSequence getPageTitle(int position) {
        return L.getString(m_data[position].titleResId());
    }
}
