/*
 * Lets the user edit the rows of one quote page. fillAdapter looks up each stored row ID among
 * that page's saved quotes and wraps each match in a deletable row, which the inner
 * PageEditAdapter then shows. Tapping a row's delete button slides the row out, removes it from
 * the adapter list and offers an undo snackbar. m_dataEdited records that a delete happened and is
 * carried across activity recreation through the saved-state bundle; isChanged combines it with
 * the base class's order-change check. adapter() and itemMoveCallback() both depend on m_adapter,
 * which only fillAdapter assigns.
 */
package com.lannelor.impact.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.quotes.edit.BasePageEditActivity2;
import com.lannelor.activity.quotes.edit.DeletableQuotesTableRow;
import com.lannelor.activity.quotes.edit.ItemMoveCallback;
import com.lannelor.activity.quotes.edit.PageEditTableAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.table.DeleteButtonColumn;
import com.lannelor.shared.ui.table.RecordContractDetailsColumn;
import com.lannelor.shared.util.ImpactUtils;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class ImpactQuotesPageEditActivity extends BasePageEditActivity2<DeletableQuotesTableRow> {

    /**
     * Weight given to the contract details column of each normal row's view holder.
     */
    private static final int CONTRACT_DETAILS_COLUMN_WEIGHT = 75;

    /**
     * Set by any delete in onRowSwiped and restored in onCreateGuarded; undoDelete does not reset
     * it, so a page stays marked as edited after an undo.
     */
    private boolean m_dataEdited; 
    private PageEditAdapter m_adapter;
    private CoordinatorLayout m_coordinatorLayout;

    @Override
    public ItemMoveCallback itemMoveCallback() {
        // Wraps whatever adapter() returns, so if this runs before fillAdapter the callback is
        // built around a null adapter.
        return new ItemMoveCallback(adapter(), true);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) 
    {
        super.onCreateGuarded(savedInstanceState);

        m_coordinatorLayout = findViewById(R.id.coordinator_layout);
        RecyclerView rv = findViewById(R.id.recyclerView);

        rv.addItemDecoration( new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        
        //initialize stored contentModifiedFlag, in case of orientation change, when the activity is recreated.
        Bundle savedState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // With neither saved state nor intent extras the flag keeps its default false; a launcher
        // can pre-mark the page as edited by putting the same key in its extras.
        if (savedState != null) {
            m_dataEdited = savedState.getBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", false);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle bundle) 
    {
        super.onSaveInstanceStateGuarded(bundle);
        // Stores isChanged() rather than m_dataEdited, so an order-only change comes back as
        // m_dataEdited true after recreation.
        bundle.putBoolean("com.lannelor.form.quotes.quotesPageContentModifiedFlag", isChanged());
        
    }

    @Override
    public void notifyActivity()
    {
    }    

    @Override
    public void onSaveAndExit(Intent intentModify) 
    {
        // The base save path is always given a non-null intent.
        if (intentModify == null)
            intentModify = new Intent();

        // Runs over the rows still held by the adapter; rows deleted with the button were already
        // taken out of the list in onRowSwiped.
        for (int index = 0; index < adapter().getDataSize(); index++)
            getRow(index).toDelete(false);  // clear the stored delete flag

        super.onSaveAndExit(intentModify);
    }

    @Override
    public void fillAdapter(Bundle bundle, String pageName, String[] rows, boolean[] deleteFlags)
    {
        ArrayList<DeletableQuotesTableRow> data;  // items to be backed by the adapter
        
        if (rows != null)
        {
            data = new ArrayList<>(rows.length);
            for (int i = 0; i < rows.length; ++i)
            {
                if (rows[i] == null) 
                    continue; // skip
                // Each ID is found by a linear search over the page's quotes, so filling costs
                // about rows times quotes comparisons.
                QuotePersistentItem quoteItem = ImpactQuotesPageEditActivity.constructFromQuoteItemId(rows[i], pageName);
                if (quoteItem != null)                                                         
                    data.add(new DeletableQuotesTableRow(quoteItem, deleteFlags == null ? false : deleteFlags[i]));
                else
                    logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", rows[i], pageName));
            }
        }
        else  // when rows is null
        {
            data = new ArrayList<>();
        }
        m_adapter = new PageEditAdapter(data);
    }        

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public int contentRes()
    {
        return R.layout.impact_quote_page_edit;
    }

    @Override
    public String loggerName()
    {
        return "ImpactQuotesPageEditActivity";
    }    

    @Override        
    public PageEditTableAdapter adapter()
    {  
        return m_adapter;
    }

    @Override
    public boolean isChanged()
    {
        // True after any delete, or after any reordering that the base class detects.
        return m_dataEdited || isOrderChanged();
    }
    
    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    private static QuotePersistentItem constructFromQuoteItemId(String quoteItemId, String pageId)
    {
        // Scans every page returned for pageId and every quote in it, returning the first quote
        // whose uniqueId equals the ID; null means no match, which fillAdapter logs.
        for (QuotePagePersistentItem qppItem : (List<QuotePagePersistentItem>) WatchlistToCcpStorageMgr.findPageById(pageId))
            for (QuotePersistentItem quoteItem : (List<QuotePersistentItem>) qppItem.quotes())
                if (BaseUtils.equals(quoteItem.uniqueId(), quoteItemId))
                    return quoteItem;
        return null;
    }
    
    private void showUndoSnackbar() 
    {
        // Anchored to the coordinator layout; its Undo action reinserts the last deleted row
        // through the adapter.
        Snackbar undoSnackbar = Snackbar.make(m_coordinatorLayout, R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST, Snackbar.LENGTH_LONG);
        undoSnackbar.setAction(R.string.UNDO, view -> m_adapter.undoDelete());
        undoSnackbar.show();
    }

    /**
     * Adapter with two view types: hidden rows use a blank layout, and all other rows use a
     * contract row with an animated delete button.
     */
    public class PageEditAdapter extends PageEditTableAdapter {

        public final int NORMAL_ROW = 0;
        public final int BLANK_ROW = 1;

        /**
         * Only the latest deletion is remembered: a second delete overwrites both fields, so undo
         * restores just the last row.
         */
        public DeletableQuotesTableRow m_recentlyDeletedRow;
        public int m_recentlyDeletedRowPos;

        public PageEditAdapter(final ArrayList<DeletableQuotesTableRow> data) 
        { 
            super(data, ImpactQuotesPageEditActivity.this);
        }

        @Override
        public int getItemViewType(int pos)  
        {
            DeletableQuotesTableRow dataRow = (DeletableQuotesTableRow) getRowItem(pos);                 
            // A hidden row maps to BLANK_ROW and every other row maps to NORMAL_ROW.
            return dataRow.isHidden() ? BLANK_ROW : NORMAL_ROW; 
        }

        @Override
        public RowViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) 
        {
            // Any view type other than NORMAL_ROW falls through to the blank layout.
            if (viewType == NORMAL_ROW)
            {
                final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.impact_quote_edit_row_layout, parent, false);
                return new NormalRowViewHolder(row, listener());
            }
            else // if (viewType == BLANK_ROW)
            {
                final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_blank_row_layout, parent, false);
                return new BlankRowViewHolder(row, listener());
            }
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int pos)
        {
            holder.bind(getRowItem(pos));
        }

        public class NormalRowViewHolder extends RowViewHolder {

            public final RecordContractDetailsColumn.ContractDetailsViewHolder m_cdViewHolder;
            public Animation m_animation;

            public NormalRowViewHolder(final View view, final RowListener listener) 
            { 
                super(view, listener);
                // Overrides the symbol text to add the exchange whenever ImpactUtils.showExchange
                // approves it for this quote's exchange, security type, position holder, directed
                // exchange and combo legs.
                m_cdViewHolder = new RecordContractDetailsColumn.ContractDetailsViewHolder(view, CONTRACT_DETAILS_COLUMN_WEIGHT, false) {
                    @Override
                    public CharSequence symbolString(BaseQuotesTableRow rowItem) {
                        CharSequence symbol = super.symbolString(rowItem);
                        if (ImpactUtils.showExchange(true, rowItem.quoteItem().getExchangeOrListingExchange(),
                                rowItem.quoteItem().secType(), null, rowItem.quoteItem().extPosHolder(),
                                rowItem.quoteItem().directedExchange(), rowItem.containsComboLegs())) {
                            return ImpactUtils.symbolExchangeSpannableForImpact(view.getContext(), symbol,
                                    rowItem.quoteItem().getExchangeForDisplay(context()));
                        } else {
                            return symbol;
                        }
                    }
                };
                
                view.findViewById(R.id.delete_btn).setOnTouchListener((v, event) -> {
                    // Only a touch-down starts a deletion, and the null check stops repeated
                    // touches from restarting an animation already under way.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && m_animation == null) {
                        m_animation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.slide_out_right);
                        // The row slides out to the right over 300 ms before it is removed.
                        m_animation.setDuration(300);
                        m_animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                //nop
                            }
    
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The position is read at the end rather than the start because
                                // the row may have moved during the 300 ms; a holder no longer
                                // bound to any position is left alone.
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION) {
                                    // The row is hidden before removal so the finished slide does
                                    // not snap back into view while the item is being removed.
                                    itemView.setVisibility(View.INVISIBLE);
                                    onRowSwiped(position, NormalRowViewHolder.this);
                                }
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                //nop
                            }
                        });
                        itemView.startAnimation(m_animation);
                    }
                    // Returns false so the touch is not consumed and the button still handles it
                    // normally.
                    return false;
                });
            }
            @Override
            public void bind(final DeleteButtonColumn.IDeletableRow row)
            {
                super.bind(row);
                // Holders are recycled, so a holder that an earlier delete left hidden or
                // mid-slide is reset before it shows a new row.
                clearAnimation();
                itemView.setVisibility(View.VISIBLE);
                m_cdViewHolder.update((DeletableQuotesTableRow) row);
            }                    

            @Override
            public boolean handleRowClick(final DeleteButtonColumn.IDeletableRow row)
            {
                // do nothing
                return false;
            }

            public void clearAnimation() {
                // The listener is detached before cancel, so cancelling cannot run onAnimationEnd
                // and delete the row a second time.
                if (m_animation != null && m_animation.hasStarted()) {
                    m_animation.setAnimationListener(null);
                    m_animation.cancel();
                }
                // Cleared in every case so the next touch-down can start a fresh animation.
                m_animation = null;
            }
        }

        @Override
        public void onRowSwiped(int position, RowViewHolder viewHolder) 
        {            
            // Clearing here also sets m_animation back to null for the holder that triggered the
            // delete.
            if (viewHolder instanceof NormalRowViewHolder) {
                ((NormalRowViewHolder) viewHolder).clearAnimation();
            }
            // The row and its index are kept for undoDelete before removal. Example: deleting
            // index 2 of 5 leaves 4 rows, and undo puts the row back at index 2.
            m_recentlyDeletedRow = (DeletableQuotesTableRow) rows().get(position);
            m_recentlyDeletedRowPos = position;
            rows().remove(position);
            m_dataEdited = true;
            notifyItemRemoved(position);
            showUndoSnackbar();
        } 

        public void undoDelete()
        {  
            rows().add(m_recentlyDeletedRowPos, m_recentlyDeletedRow);
            notifyItemInserted(m_recentlyDeletedRowPos);
        }
    }
}
