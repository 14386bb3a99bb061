/*
 * A RecyclerView adapter behind the account ViewPager2, with one page per AccountDataType, each
 * backed by its own AccountAdapter created up front. All adapters share one AccountTableModel,
 * either the one passed in or the first adapter's own. Each page's view holder attaches its
 * AccountAdapter to the page ListView and observes it to refresh the warning footer and the column
 * header. A page-change callback unbinds the previously selected page's model, then restores the
 * new type's saved column mode, switches the subscription and binds the new page. m_lastPosition
 * records which page's model is bound.
 */
package com.lannelor.activity.account;

import account.AccountDataReplyMessage;

import amc.datamodel.account.AccountDataType;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.account.AccountAdapter;
import com.lannelor.shared.activity.account.AccountColumn;
import com.lannelor.shared.activity.account.AccountTableModel;
import com.lannelor.shared.msg.MessagesList;
import com.connection.util.BaseUtils;

import java.util.List;

import scanner.CodeText;

import utils.S;

public class AccountPageAdapter extends RecyclerView.Adapter {
    private AccountAdapter[] m_adapters;
    private AccountTableModel m_tableModel;
    public final AccountFragment m_fragment;
    public int m_lastPosition;

    public AccountPageAdapter(AccountFragment fragment, View rootView, AccountTableModel tableModel) {
        m_fragment = fragment;
        m_tableModel = tableModel;
        // Page position, adapter index and index into ACCOUNT_DATA_TYPES are the same number
        // throughout this class.
        m_adapters = new AccountAdapter[AccountDataType.ACCOUNT_DATA_TYPES.length];
        for (int i = 0; i < m_adapters.length; i++) {
            m_adapters[i] = new AccountAdapter(fragment, rootView, m_tableModel, new AccountColumn(), R.layout.account_row_new);
            // With no model passed in, adapter 0 creates its own model and adapters 1 to n-1
            // receive that one, so all pages share a single model.
            if (m_tableModel == null)
                m_tableModel = m_adapters[i].accountModel();
        }
    }

    /**
     * Updates the ListView footer with the data warnings of the current data type
     * and the column header with the data type name.
     */
    private void onAdapterChanged(AccountAdapter adapter, ListView list, TextView columnHeader) {
        // When the fragment is not added, nothing is updated and only an error is logged.
        if (adapter != null && m_fragment.isAdded()) {
            AccountTableModel model = adapter.accountModel();
            List<AccountDataReplyMessage.AccountDataWarning> warnings = model.accountDataWarnings();
            // The footer is looked up inside the list. It is inflated and added only once, then
            // reused, and hidden when there are no warnings.
            ViewGroup warningContainer = list.findViewById(R.id.account_data_footer_container);

            if (!S.isNull(warnings)) {
                if (warningContainer == null) {
                    warningContainer = (ViewGroup) m_fragment.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                    list.addFooterView(warningContainer);
                } else {
                    warningContainer.setVisibility(View.VISIBLE);
                }
                // The footer is cleared before refilling, so repeated changes do not stack up
                // duplicate warnings.
                warningContainer.removeAllViews();
                for (AccountDataReplyMessage.AccountDataWarning warning : warnings) {
                    TextView warnText = (TextView) m_fragment.getLayoutInflater().inflate(R.layout.account_data_footer_item, null);
                    String text;

                    // A warning with an id uses the matching MessagesList text; it falls back to
                    // its own text when the id is empty or has no message.
                    String warnId = warning.id();
                    if (BaseUtils.isNotNull(warnId)) {
                        CodeText codeText = MessagesList.findMessage(warnId);
                        if (codeText != null)
                            text = codeText.text();
                        else
                            text = warning.text();
                    } else
                        text = warning.text();
                    warnText.setText(text);
                    warningContainer.addView(warnText);
                }
            } else if (warningContainer != null) {
                warningContainer.setVisibility(View.GONE);
            }

            AccountDataType type = model.currentType();
            if (type != null) {
                // The header is the upper-cased type name plus any suffix after a space; a type
                // named abc with suffix xyz shows "ABC xyz".
                String typeName = type.name().toUpperCase();
                String suffix = model.accountDataSuffix();
                columnHeader.setText(BaseUtils.isNotNull(suffix) ? typeName + " " + suffix : typeName);
            }
        } else {
            S.err("Account adapter is changed while fragment is not added.");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.account_page, parent, false);
        return new AccountPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter drops the views of any earlier holder before this holder rebinds it.
        m_adapters[position].clearViews();
        AccountPageViewHolder newpageViewHolder = (AccountPageViewHolder) holder;
        newpageViewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return m_adapters.length;
    }

    public CharSequence getPageTitle(int position) {
        return byPosition(position).name();
    }

    public AccountDataType byPosition(int position) {
        return AccountDataType.ACCOUNT_DATA_TYPES[position];
    }

    /**
     * Matches on type(), the value saved in Config, not on name(); returns -1 when no type
     * matches.
     */
    public int getPosition(String tabName) {
        for (int i = 0; i < AccountDataType.ACCOUNT_DATA_TYPES.length; i++)
            if (BaseUtils.equals(AccountDataType.ACCOUNT_DATA_TYPES[i].type(), tabName))
                return i;
        return -1;
    }

    public void setupWithViewPager(ViewPager2 viewPager2) {
        viewPager2.setAdapter(this);
        viewPager2.registerOnPageChangeCallback(new AccountOnPageChangeListener());
        // Set to 0 to match the first page, the initial selection.
        m_lastPosition = 0;
    }

    public AccountAdapter getItem(int position) {
        return m_adapters[position];
    }

    public void destroy() {
        for (int i = 0; i < m_adapters.length; i++)
            m_adapters[i].destroy();
    }

    public AccountTableModel getTableModel() {
        return m_tableModel;
    }

    class AccountPageViewHolder extends RecyclerView.ViewHolder {
        private DataSetObserver m_observer;

        private TextView m_columnHeader;
        private LinearLayout m_multipleHeader;
        private View m_singleHeader;
        private ViewSwitcher m_viewSwitcher;
        private ListView m_listView;
        private AccountAdapter m_adapter;

        public AccountPageViewHolder(View itemView) {
            super(itemView);
            m_listView = (ListView) itemView.findViewById(R.id.account_list);
            m_columnHeader = (TextView) itemView.findViewById(R.id.column_0);
            m_multipleHeader = (LinearLayout) itemView.findViewById(R.id.column_1_multiple);
            m_singleHeader = itemView.findViewById(R.id.column_1);
            m_viewSwitcher = (ViewSwitcher) itemView.findViewById(R.id.viewSwitcher);

            m_observer = new DataSetObserver() {
                @Override
                public void onInvalidated() {
                    onAdapterChanged(m_adapter, m_listView, m_columnHeader);
                }

                @Override
                public void onChanged() {
                    onAdapterChanged(m_adapter, m_listView, m_columnHeader);
                }
            };
        }

        public void bind(int position) {
            // A recycled holder first detaches from its previous adapter; the
            // IllegalStateException that DataSetObservable throws for an unregistered observer is
            // ignored.
            if (m_adapter != null) {
                try {
                    m_adapter.unregisterDataSetObserver(m_observer);
                } catch (IllegalStateException e) {
                }
            }

            m_adapter = m_adapters[position];
            m_columnHeader.setText(AccountDataType.ACCOUNT_DATA_TYPES[position].name().toUpperCase());
            m_listView.setAdapter(m_adapter);
            m_adapter.registerDataSetObserver(m_observer);
            // Called once directly so the footer and header reflect the current data without
            // waiting for a change.
            m_observer.onInvalidated();

            m_multipleHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the multi-column header cycles the column mode; the fragment then
                    // saves the new title and redraws.
                    m_adapters[position].switchToNextColumnMode();
                    m_fragment.notifyColumnChange();
                }
            });

            m_adapter.setViews(m_viewSwitcher, m_multipleHeader, m_singleHeader);
        }
    }

    class AccountOnPageChangeListener extends ViewPager2.OnPageChangeCallback  {

        @Override
        public void onPageSelected(int position) {
            // The previous page is unbound first, so only the selected page stays bound to the
            // model.
            m_adapters[m_lastPosition].unbindModel();
            AccountAdapter accountAdapter = m_adapters[position];
            AccountDataType type = AccountDataType.ACCOUNT_DATA_TYPES[position];

            AccountSubscription subscription = m_fragment.getOrCreateSubscription();
            // The saved column mode for this type is applied before switching the subscription and
            // binding, so the first rows use it.
            accountAdapter.setColumnMode(subscription.getSavedMode(type));
            subscription.switchTo(type);
            accountAdapter.bindModel();
            m_lastPosition = position;
        }
    }

}
