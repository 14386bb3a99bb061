/*
 * RecyclerView adapter that picks a row layout from each item's own IbKeyDdData.getType() value
 * and binds accounts, transactions, transaction states, an enroll prompt, an empty message and a
 * load-more row. Theme colors are resolved once in the constructor and handed to each transaction
 * holder, which passes them into the transaction's text getters. Holders call back through
 * m_adapter: dismissing the enroll row removes it and notifies m_enrollDismissListener, check rows
 * forward to m_itemClickListener, and detail taps and expansion rows call setSelectionPosition.
 * The item click listener is stored both in the superclass and here, so onCheckSelected can call
 * it directly.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.ibkey.model.directdebit.IbKeyDdData;
import com.lannelor.ibkey.model.directdebit.IbKeyDdEmptyItem;
import com.lannelor.ibkey.model.directdebit.IbKeyDdEnrollItem;
import com.lannelor.ibkey.model.directdebit.IbKeyTransactionData;
import com.lannelor.impact.search.scanner.NoResultViewModel;
import com.lannelor.shared.ui.ExpandableAdapter;
import com.lannelor.shared.ui.MultiViewTypeAdapter;
import com.lannelor.shared.ui.SelectableAdapter;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.util.BaseUIUtil;

public class IbKeyDdDataItemAdapter extends ExpandableAdapter {

    /**
     * Called after the enroll row has been removed, whether by swipe or by its dismiss tap.
     */
    public interface OnEnrollDismissListener {
        void onEnrollDismiss();
    }

    // Shared color values
    public final int m_negativeFgColor;
    public final int m_positiveFgColor;
    public final int m_secondaryFgColor;

    public OnEnrollDismissListener m_enrollDismissListener;
    public SelectableAdapter.OnItemClickListener m_itemClickListener;

    public final LayoutInflater m_inflater;

    public IbKeyDdDataItemAdapter(LayoutInflater inflater) {
        m_inflater = inflater;
        m_negativeFgColor = BaseUIUtil.getColorFromTheme(inflater.getContext(), R.attr.negative);
        m_positiveFgColor = BaseUIUtil.getColorFromTheme(inflater.getContext(), R.attr.positive);
        m_secondaryFgColor = BaseUIUtil.getColorFromTheme(inflater.getContext(), android.R.attr.textColorSecondary);
    }

    @Override
    public void setOnItemClickListener(SelectableAdapter.OnItemClickListener listener) {
        // The super call keeps the base class's own row-click handling; the local copy is what
        // onCheckSelected uses.
        super.setOnItemClickListener(listener);
        m_itemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes from the item, so every item must report one of the values handled in
        // onCreateViewHolder.
        return ((IbKeyDdData) getData(position)).getType();
    }

    @Override
    public MultiViewTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Example: an item reporting 9 gets a CheckViewHolder, 10 an UpdatingCheckViewHolder; 2
        // and any other unlisted value throw IllegalArgumentException.
        switch (viewType) {
            case 0:
                return new AccountViewHolder(parent, m_inflater, this);
            case 1:
                return new SimpleTransactionViewHolder(parent, m_inflater, this, m_negativeFgColor, m_positiveFgColor, m_secondaryFgColor);
            case 3:
                return new UpdatableRequestViewHolder(parent, m_inflater, this, m_negativeFgColor, m_positiveFgColor, m_secondaryFgColor);
            case 4:
                return new UpdatingRequestViewHolder(parent, m_inflater, this, m_negativeFgColor, m_positiveFgColor, m_secondaryFgColor);
            case 5:
                return new EnrollViewHolder(parent, m_inflater, this);
            case 6:
                return new LoadMoreViewHolder(parent, m_inflater, this);
            case 7:
                return new EmptyViewHolder(parent, m_inflater, this);
            case 8:
                return new ExpansionViewHolder(parent, m_inflater, this);
            case 9:
                return new CheckViewHolder(parent, m_inflater, this, m_negativeFgColor, m_positiveFgColor, m_secondaryFgColor);
            case 10:
                return new UpdatingCheckViewHolder(parent, m_inflater, this, m_negativeFgColor, m_positiveFgColor, m_secondaryFgColor);
            default:
                throw new IllegalArgumentException("IbKeyDdDataItemAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
    }

    public final void onEnrollDismiss(int position) {
        // A holder reports NO_POSITION while it is not bound or an update is pending, so nothing
        // is removed then.
        if (position == RecyclerView.NO_POSITION)
            return;
        // The row is removed before the listener runs, so the listener sees the list without it.
        removeItem(position);
        OnEnrollDismissListener listener = m_enrollDismissListener;
        if (listener != null)
            listener.onEnrollDismiss();
    }

    public final void onCheckSelected(int position, View sharedElement) {
        // Returns silently without a valid position or with no listener set.
        if (position == RecyclerView.NO_POSITION || m_itemClickListener == null)
            return;
        // Passes this adapter and the item at that position, the same shape as a normal row click.
        IbKeyDdData ddData = (IbKeyDdData) getData(position);
        m_itemClickListener.onItemClick(this, ddData, sharedElement);
    }

    public void setOnEnrollDismissListener(OnEnrollDismissListener listener) {
        m_enrollDismissListener = listener;
    }

    public static class AccountViewHolder extends MultiViewTypeAdapter.ViewHolder {
        public final TextView m_accountTV;

        public AccountViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_account_group, parent, false), adapter);
            // The inflated layout's root must itself be a TextView for this cast to succeed.
            m_accountTV = (TextView) itemView;
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyDdAccount) data);
        }

        public void onBindViewHolder(IbKeyDdAccount account) {
            m_accountTV.setText(account.getIdText());
        }
    }

    /**
     * Base for transaction rows: finds the bank, info and amount text views and fills them;
     * subclasses add their own views and bind them after calling this.
     */
    public static abstract class TransactionViewHolder extends MultiViewTypeAdapter.ViewHolder {
        public final TextView m_bankTV;
        public final TextView m_infoTV;
        public final TextView m_amountTV;

        public final int m_negativeFgColor;
        public final int m_positiveFgColor;
        public final int m_secondaryFgColor;

        public TransactionViewHolder(View view, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            super(view, adapter);
            m_negativeFgColor = negativeFgColor;
            m_positiveFgColor = positiveFgColor;
            m_secondaryFgColor = secondaryFgColor;

            m_bankTV = itemView.findViewById(R.id.bankTextView);
            m_infoTV = itemView.findViewById(R.id.infoTextView);
            m_amountTV = itemView.findViewById(R.id.amountTextView);
        }

        public void onBindViewHolder(IbKeyTransactionData transaction) {
            // The transaction builds each text itself from the colors given: secondary for the
            // bank text, negative and secondary for info, positive and secondary for the amount.
            m_bankTV.setText(transaction.getContent(m_secondaryFgColor));
            m_infoTV.setText(transaction.getInfo(m_negativeFgColor, m_secondaryFgColor));
            m_amountTV.setText(transaction.getAmount(m_positiveFgColor, m_secondaryFgColor));
        }
    }

    public static class SimpleTransactionViewHolder extends TransactionViewHolder {
        public final TextView m_monthTV;
        public final TextView m_dayTV;
        public final ChevronView m_detailsCV;

        public SimpleTransactionViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            this(R.layout.ibkey_directdebit_recyclerview_request_constant, parent, inflater, adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
        }

        /**
         * Lets subclasses reuse the same lookups with another layout, which must hold
         * monthTextView, dayTextView and detailsChevronView as well as the three base ids.
         */
        public SimpleTransactionViewHolder(int layoutResId, ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            super(inflater.inflate(layoutResId, parent, false), adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
            m_monthTV = itemView.findViewById(R.id.monthTextView);
            m_dayTV = itemView.findViewById(R.id.dayTextView);
            m_detailsCV = itemView.findViewById(R.id.detailsChevronView);
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyTransactionData) data);
        }

        @Override
        public void onBindViewHolder(IbKeyTransactionData transaction) {
            super.onBindViewHolder(transaction);
            m_monthTV.setText(transaction.getMonth());
            m_dayTV.setText(transaction.getDay());
            // Example: a transaction with 0 children hides the chevron with GONE, so it takes no
            // space; with 2 it shows.
            m_detailsCV.setVisibility(transaction.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static class UpdatableRequestViewHolder extends TransactionViewHolder {
        public final TextView m_dateTV;

        public UpdatableRequestViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            this(R.layout.ibkey_directdebit_recyclerview_request_updatable, parent, inflater, adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
        }

        /**
         * The layout must contain dateTextView and reviewButton, or the lookups below return null
         * and setOnClickListener throws.
         */
        public UpdatableRequestViewHolder(int layoutResId, ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            super(inflater.inflate(layoutResId, parent, false), adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
            m_dateTV = itemView.findViewById(R.id.dateTextView);
            itemView.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the button tap as a tap on the whole row, so it takes the same
                    // item-click path as the row.
                    itemView.performClick();
                }
            });
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyTransactionData) data);
        }

        @Override
        public void onBindViewHolder(IbKeyTransactionData transaction) {
            super.onBindViewHolder(transaction);
            m_dateTV.setText(transaction.getDateTime());
        }
    }

    /**
     * Binds exactly like its parent, using a different layout only.
     */
    public static class UpdatingRequestViewHolder extends UpdatableRequestViewHolder {
        public UpdatingRequestViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            super(R.layout.ibkey_directdebit_recyclerview_request_updating, parent, inflater, adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
        }
    }

    /**
     * Binds like SimpleTransactionViewHolder with its own layout, and unlike CheckViewHolder sets
     * no tap handlers on the info text or chevron.
     */
    public static class UpdatingCheckViewHolder extends SimpleTransactionViewHolder {
        public UpdatingCheckViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            super(R.layout.ibkey_directdebit_recyclerview_check_updating, parent, inflater, adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
        }
    }

    /**
     * Uses the default constant layout and adds a separate tap target for details on the info text
     * and chevron.
     */
    public static class CheckViewHolder extends SimpleTransactionViewHolder {
        public CheckViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeFgColor, int positiveFgColor, int secondaryFgColor) {
            super(parent, inflater, adapter, negativeFgColor, positiveFgColor, secondaryFgColor);
            View.OnClickListener detailsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, since the holder may have moved or been
                    // unbound since it was built.
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION)
                        m_adapter.setSelectionPosition(position);
                }
            };
            m_infoTV.setOnClickListener(detailsListener);
            m_detailsCV.setOnClickListener(detailsListener);
        }

        @Override
        public void onBindViewHolder(IbKeyTransactionData transaction) {
            super.onBindViewHolder(transaction);
            // Clickability is set on every bind because holders are recycled; with no child
            // messages these two views stop taking taps.
            boolean hasMessages = transaction.getChildCount() > 0;
            m_infoTV.setClickable(hasMessages);
            m_detailsCV.setClickable(hasMessages);
        }

        /**
         * A row tap goes through the adapter's onCheckSelected, which hands the item and this
         * holder's shared element to the adapter's item click listener.
         */
        @Override
        public void onItemClick() {
            ((IbKeyDdDataItemAdapter) m_adapter).onCheckSelected(getAdapterPosition(), m_sharedElement);
        }
    }

    /**
     * Binds a transaction state: its message, and the month and day of the transaction it belongs
     * to.
     */
    public static class ExpansionViewHolder extends MultiViewTypeAdapter.ViewHolder {
        public final TextView m_detailsTV;
        public final TextView m_monthTV;
        public final TextView m_dayTV;

        public ExpansionViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_expansion, parent, false), adapter);
            m_detailsTV = itemView.findViewById(R.id.detailsTextView);
            m_monthTV = itemView.findViewById(R.id.monthTextView);
            m_dayTV = itemView.findViewById(R.id.dayTextView);
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyTransactionData.IbKeyTransactionState) data);
        }

        public void onBindViewHolder(IbKeyTransactionData.IbKeyTransactionState transactionState) {
            m_detailsTV.setText(transactionState.getMessage());
            // The date comes from the owning transaction, not the state.
            IbKeyTransactionData data = transactionState.getTransaction();
            m_monthTV.setText(data.getMonth());
            m_dayTV.setText(data.getDay());
        }

        @Override
        public void onItemClick() {
            // Selects the row above, the parent transaction, whose single state row this is. The
            // position is NO_POSITION while the row is being removed, so selection is skipped then.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                m_adapter.setSelectionPosition(position - 1);
        }
    }

    public static class EmptyViewHolder extends MultiViewTypeAdapter.ViewHolder {

        /**
         * Caches the text resource last bound; 0 stands for no text.
         */
        public int m_textId = 0;
        public final NoResultViewModel m_noResultVM;

        public EmptyViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.no_result, parent, false), adapter);
            m_noResultVM = new NoResultViewModel(itemView, R.id.no_result_message, R.id.no_result_details, R.id.no_result_image);
            // Starts blank, which matches the initial m_textId of 0.
            m_noResultVM.setTexts(null, null);
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyDdEmptyItem) data);
        }

        public void onBindViewHolder(IbKeyDdEmptyItem emptyItem) {
            // Example: binding id 0 to a fresh holder, or the same id twice, returns here and does
            // no resource lookup or text update.
            if (m_textId == emptyItem.getText()) return;
            m_textId = emptyItem.getText();
            // An id of 0 clears the texts instead of looking up a string.
            if(m_textId == 0)
                m_noResultVM.setTexts(null, null);
            else
                m_noResultVM.setTexts(itemView.getResources().getString(m_textId), null);
        }
    }

    public static class EnrollViewHolder extends MultiViewTypeAdapter.ViewHolder {
        public final TextView m_contentTV;

        public EnrollViewHolder(ViewGroup parent, LayoutInflater inflater, IbKeyDdDataItemAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_enroll, parent, false), adapter);
            m_contentTV = itemView.findViewById(R.id.contentTextView);
            // The manage button forwards as a tap on the whole row, so it takes the normal
            // item-click path.
            itemView.findViewById(R.id.manageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemView.performClick();
                }
            });
            // The dismiss icon removes the row through the adapter, the same path a swipe takes.
            itemView.findViewById(R.id.dismissImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IbKeyDdDataItemAdapter) m_adapter).onEnrollDismiss(getAdapterPosition());
                }
            });
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyDdEnrollItem) data);
        }

        public void onBindViewHolder(IbKeyDdEnrollItem item) {
            // The text depends only on whether the item covers a single account.
            int stringResId = item.isSingleAccount() ?
                    R.string.IBKEY_DIRECTDEBIT_ENROLL_SINGLE : R.string.IBKEY_DIRECTDEBIT_ENROLL_MULTIPLE;
            m_contentTV.setText(stringResId);
        }

        @Override
        public int getMovementFlags() {
            // No drag directions; swiping left or right is allowed.
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public void onSwiped(int position) {
            ((IbKeyDdDataItemAdapter) m_adapter).onEnrollDismiss(getAdapterPosition());
        }
    }

    /**
     * Shows a fixed layout; binding leaves it unchanged.
     */
    public static class LoadMoreViewHolder extends MultiViewTypeAdapter.ViewHolder {

        public LoadMoreViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_loadmore, parent, false), adapter);
        }

        @Override
        public void onBindViewHolder(Object data) {
            onBindViewHolder((IbKeyDdData)data);
        }

        public void onBindViewHolder(IbKeyDdData item) {

        }
    }
}
