/*
 * Turns the flat list of group, child and fetch rows from BaseAllocationListAdapter into
 * RecyclerView rows, with one holder class per row kind. Group rows toggle their expanded flag on
 * click and redraw the whole list, and child rows set the selected item. Each time a fetch row is
 * bound, it requests sub-accounts through the request manager with the adapter's refresh callback.
 * destroy drops that callback subscription; the dialog calls it on dismiss. Every row kind is
 * indented by the left-gap dimension times its level.
 */
package com.lannelor.shared.account;

import account.Account;
import account.AllocationDataRequestManager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.account.ExpandableAllocationBaseItem.ExpandableAllocationItemType;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

public class ExpandableAllocationListAdapter extends BaseAllocationListAdapter {

    public ExpandableAllocationListAdapter(List allocGroups, Account selectedAcc, Runnable calBackOnModelsAdded, List allowedAllocationIds, boolean respectPrivacyMode) {
        super(allocGroups, selectedAcc, calBackOnModelsAdded, allowedAllocationIds, respectPrivacyMode);
    }

    @NonNull
    @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // viewType is used as an index into ExpandableAllocationItemType.values(), so it must be
        // an ordinal of that enum; an out-of-range value throws before reaching the default case.
        switch (ExpandableAllocationItemType.values()[viewType]) {
            case EXPANDABLE:
                View view = LayoutInflater.from(context).inflate(R.layout.expandable_list_group, parent, false);
                return new GroupViewHolder(view);
            case CHILD:
                View childView = LayoutInflater.from(context).inflate(R.layout.expandable_list_item, parent, false);
                // With privacy mode not respected, the name view is set to NORMAL display once
                // here, and update skips the per-account privacy adjustment.
                if (!respectPrivacyMode()){
                    TextView nameView = childView.findViewById(R.id.expandable_list_item);
                    if( nameView instanceof PrivacyModeTextView){
                        ((PrivacyModeTextView)nameView).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                    }
                }
                return createChildViewHolder(childView);
            case FETCH_DATA:
                View fetchView = LayoutInflater.from(context).inflate(R.layout.expandable_list_fetch_data_item, parent, false);
                return new FetchViewHolder(fetchView);
            default:
                throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    /**
     * Overridable so a subclass can supply its own child holder for the same inflated view.
     */
    public ChildViewHolder createChildViewHolder(View view){
        return new ChildViewHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows are matched by item type, not holder class, so each cast relies on
        // onCreateViewHolder having built the holder for that same type.
        ExpandableAllocationBaseItem item = findItem(position);
        if (item.type() == ExpandableAllocationItemType.EXPANDABLE) {
            ((GroupViewHolder) holder).update(item.toString(), item.expanded(), item.level());
        } else if (item.type() == ExpandableAllocationItemType.CHILD) {
            // A child is drawn as selected when it equals the adapter's selected item.
            ExpandableAllocationChildItem child = (ExpandableAllocationChildItem) item;
            ((ChildViewHolder) holder).update(child, child.equals(selectedItem()));
        } else if (item.type() == ExpandableAllocationItemType.FETCH_DATA) {
            ((FetchViewHolder) holder).update((ExpandableAllocationFetchDataItem) item);
        }
    }

    /**
     * Unsubscribes the refresh callback that each FetchViewHolder passes to request, so later
     * sub-account answers no longer refresh this adapter.
     */
    public void destroy() {
        Control.instance().allocatDataHolder().allocDataReqManager().unSubscribe(refreshCallBack());
    }
    /**
     * Header row of an allocation; its chevron points down when expanded and toward the end when
     * collapsed.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public final TextView m_listTitleTextView;

        public final ChevronView m_chevron;
        public final float m_levelLeftGap;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            m_listTitleTextView = itemView.findViewById(R.id.expandable_list_title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    // NO_POSITION means the row is no longer bound to data, e.g. removed while a
                    // layout is pending, so the click is ignored.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        ExpandableAllocationBaseItem item = findItem(adapterPosition);
                        item.expanded(!item.expanded());
                        // The chevron is flipped at once, then the whole list is redrawn from the
                        // new expanded state.
                        expanded(item.expanded());
                        notifyDataSetChanged();
                    }
                }
            });
            m_chevron = itemView.findViewById(R.id.expandable_list_chevron);
            m_levelLeftGap = L.getDimension(R.dimen.expandable_item_left_gap);
        }

        public void update(String text, boolean expanded, int level) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_chevron.getLayoutParams();
            // The float gap is truncated before multiplying, e.g. a 16.5 px gap at level 2 gives a
            // 32 px margin, not 33.
            params.setMargins((int) m_levelLeftGap * level, 0, 0, 0);

            // Only level-0 groups are bold.
            m_listTitleTextView.setTypeface(null, (level == 0 ? Typeface.BOLD : Typeface.NORMAL));
            m_listTitleTextView.setText(text);
            expanded(expanded);
        }

        private void expanded(boolean expanded) {
            m_chevron.direction(expanded ?
                            Chevron.Direction.DOWN :
                            Chevron.Direction.END);
        }
    }

    /**
     * Row shown while an account's sub-accounts are loading.
     */
    public class FetchViewHolder extends RecyclerView.ViewHolder {
        public final View m_progresBar;
        public final TextView m_listTextView;
        public final int m_levelStartGap;

        public FetchViewHolder(@NonNull View itemView) {
            super(itemView);

            m_progresBar = itemView.findViewById(R.id.expandable_list_item_progress_bar);
            m_listTextView = itemView.findViewById(R.id.expandable_list_item);

            Context context = itemView.getContext();
            Resources resources = context.getResources();
            m_levelStartGap = resources.getDimensionPixelSize(R.dimen.expandable_item_left_gap);
        }

        public void update(ExpandableAllocationFetchDataItem item) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_progresBar.getLayoutParams();
            params.setMarginStart(m_levelStartGap * item.level());
            m_listTextView.setText(item.toString());
            // Each bind sends a SUB_ACCOUNTS request for the row's account with the shared refresh
            // callback, so rebinding the same row sends it again.
            Control.instance().allocatDataHolder().allocDataReqManager().request(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, item.accountToFetch(), refreshCallBack());
        }
    }

    /**
     * Row for one account; a click sets it as the adapter's selected item through onRowClick,
     * which subclasses may override.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        public TextView m_listExtraTextView;

        public final int m_levelStartGap;
        public final PrivacyModeTextView m_listTextView;
        public final View m_spacerView;
        public final View m_convertView;
        public final int m_pendingAccountBg;

        public ChildViewHolder(@NonNull View itemView) {
            super(itemView);
            m_convertView = itemView;
            m_listTextView = m_convertView.findViewById(R.id.expandable_list_item);
            m_spacerView = m_convertView.findViewById(R.id.spacer);
            // The pending colour is read from the theme once per holder and reused on each bind.
            m_pendingAccountBg = BaseUIUtil.getColorFromTheme(itemView.getContext(), R.attr.common_green_60);

            itemView.setOnClickListener(v -> {
                ExpandableAllocationChildItem item = (ExpandableAllocationChildItem) findItem(getAdapterPosition());
                onRowClick(v, item);
            });

            Context context = itemView.getContext();
            Resources resources = context.getResources();
            m_levelStartGap = resources.getDimensionPixelSize(R.dimen.expandable_item_left_gap);
        }

        public void onRowClick(View v, ExpandableAllocationChildItem item) {
            setSelectedItem(item);
        }

        public void update(ExpandableAllocationChildItem item, boolean selected) {
            ViewGroup.LayoutParams params = m_spacerView.getLayoutParams();
            // Indentation is a spacer whose width is gap times level, e.g. 24 px at level 1 and 48
            // px at level 2 for a 24 px gap.
            params.width = m_levelStartGap * item.level();

            m_listTextView.setText(item.toString());

            if (respectPrivacyMode()){
                PrivacyModeTextView.adjustPrivacyModeForAccount(m_listTextView, item.account());
            }

            // Pending styling is applied only while Control reports pending accounts; the extra
            // text view is looked up on first need and then cached.
            if (Control.instance().hasPendingAccounts()) {
                if (m_listExtraTextView == null) {
                    m_listExtraTextView = m_convertView.findViewById(R.id.extra_text_id);
                }
                boolean isPending = item.account().isPending();
                // Pending accounts get the green background and a PENDING label; others get the
                // normal selector background and an empty label.
                if (isPending) {
                    m_convertView.setBackgroundColor(m_pendingAccountBg);
                } else {
                    m_convertView.setBackground(L.getDrawable(R.drawable.expandable_list_item_selector));
                }
                m_listExtraTextView.setText(isPending ? L.getString(R.string.PENDING) : "");
            }

            // Set last so the selected state applies after any background change above.
            m_convertView.setSelected(selected);
        }
    }
}
