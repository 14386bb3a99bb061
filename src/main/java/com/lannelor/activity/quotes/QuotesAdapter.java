/*
 * Binds a quote page's rows to a RecyclerView table and ties them to a QuotesSubscription, which
 * keeps the record listener and row list so a later adapter for the same page can reuse them. The
 * constructor reuses the subscription's rows and listener when the page is current and a listener
 * is stored; otherwise it loads the page. It then applies the saved sort and, for a current page,
 * writes its listener and rows back and re-selects the expanded row. Subscribe and unsubscribe
 * push the listener and rows to the subscription before flipping m_subscribed together with the
 * subscription's own flag. Sort order, expanded row and scroll state are saved on the QuotePage.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesTableRowListener;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ExpandContractDetailsViewHolder;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.SortingModel;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.table.LayoutManager;
import com.connection.util.BaseUtils;
import com.connection.util.IntCodeText;

import contract.SecType;

import java.util.Iterator;
import java.util.List;

import mktdata.MktDataField;

import utils.S;

public abstract class QuotesAdapter extends BaseQuotesAdapter {
   /**
    * Used by itemsToDisplay: keeps an item only when it is non-null, has a row type that is not
    * hidden, and SecType.hiddenSecType rejects its security type; a null item or a hidden row type
    * returns false before the security type is looked up.
    */
   public static final ICriteria VISIBLE_QUOTE_ITEM_FILTER = (obj) -> {
      final QuotePersistentItem quoteItem = (QuotePersistentItem) obj;
      boolean visible = quoteItem != null && quoteItem.rowType() != null && !quoteItem.rowType().isHidden();
      if (visible) {
         final SecType secType = SecType.get(quoteItem.secType());
         return !SecType.hiddenSecType(secType);
      } else return visible;
   };
   // initialized postponing, in constructor body
   public final RecordListener m_recordListener;
   /**
    * Shared holder of listener, rows and subscribed state; its rows outlive this adapter and seed
    * the next one built for a current page.
    */
   public final QuotesSubscription m_subscription;

   /**
    * The cast assumes every row in this table is a QuotesTableRow.
    */
   @Override
   public int getRowItemViewType( BaseTableRow row) { return getRowItemViewType( (QuotesTableRow) row); }

   // expandable rows get their own view type
   public int getRowItemViewType( QuotesTableRow row) { return row.couldBeExpanded() ? 4 : 3; }

   /**
    * Uses the standard quote row and header layouts, and picks the scanner fake-row layout for
    * scanner pages.
    */
   public QuotesAdapter( IBaseFragment fragment, QuotePage page, boolean current, IQuotesTableRowListener rowListener, QuotesSubscription n_subscription,
                         String pageId ) { // cTor
      this( fragment, page, current, rowListener, n_subscription, R.layout.quote_row, page.isScanner() ? R.layout.scanner_row_fake : R.layout.quote_row_fake, R.layout.table_header_row, pageId);
   }

   public QuotesAdapter( IBaseFragment fragment, QuotePage page, boolean current, IQuotesTableRowListener rowListener, QuotesSubscription n_subscription,
                            int rowLayoutID, int fakeRowLayoutID, int headerRowLayoutID, String pageId ) {
      super(fragment, page, rowListener, rowLayoutID, fakeRowLayoutID, headerRowLayoutID, LayoutManager.getPageLayout( page, pageId));
      // Stored state is reused only when the page is current and the subscription already holds a
      // listener; any other case loads the page fresh.
      m_subscribed = current && n_subscription.recordListener() != null;
      QuotesTableRow.logMobileplat_2207(String.format( "new QuotesAdapter: %s, subscribed=%s(isCurrent=%s, recListenerIsNull=%s)", page, m_subscribed, current, n_subscription.recordListener() == null));

      m_subscription = n_subscription;
      if (m_subscribed) {
         m_recordListener = n_subscription.recordListener();
         // Rebinds the stored listener to this new adapter so data arriving through it updates
         // this table.
         m_recordListener.adapter( this);
         // restore previously prepared adapter's items
         rows().clear();
         rows().addAll( m_subscription.rows());
      }
      else {
         m_recordListener = new RecordListener( this);
        QuotesTableRow.logMobileplat_2207("new QuotesAdapter.loadPage:" + page);
         loadPage( page);
      }

      // Runs in both branches, so the rows are sorted before a current page writes them back to
      // the subscription.
      applyInitialSort( page);

      if (current) {
         m_subscription.recordListener( m_recordListener);
         m_subscription.rows( rows());

         // The expanded-row location is taken from the sorted rows so that re-selection matches
         // the order shown.
         expandLogic().setLocationFromRows( getSortedRows());
         final String expandedRowKey = expandLogic().expandedRowKey();
         if (BaseUtils.isNotNull(expandedRowKey) ) {
            expandLogic().forceRowUpdate(expandedRowKey, rows()); // re-select previously selected row
         }
      }
   }

   /**
    * The active sort column counts as the symbol when a web app column's descriptor id is
    * "INSTRUMENT" or another column's id is "q.sy", both compared ignoring case; no sort model or
    * no sort column gives false.
    */
   public boolean isSortedBySymbol() {
      final Column sortColumn = m_sortModel != null ? m_sortModel.sortColumn() : null;
      if( sortColumn != null) {
         if( sortColumn instanceof WebAppColumn)
            return S.equalsIgnoreCase( sortColumn.descriptorColumnID(), "INSTRUMENT");
         else
            return S.equalsIgnoreCase( "q.sy", sortColumn.columnId() );
      }
      return false;
   }

   /**
    * The sort is persisted only when one is active; a sign of 1 is saved as ascending and any
    * other sign as descending.
    */
   public void reSort() {
      sortRowsInWorkerAndNotifyInUI();
      if (isSorted())
         saveSorting(m_sortModel.sortColumn(), m_sortModel.sign() == 1);
   }

   public boolean isSorted() { return m_sortModel != null && m_sortModel.isSorted(); }

   public final void applyInitialSort( QuotePage page) {
      initialSort( page.name());
   }

   @Override
   public String toString() { return "QuotesAdapter [page=" + m_page + "]"; }

   /**
    * Applies only when exactly one real quote exists, and takes it to be at index 0; an auxiliary
    * row there is logged as an error and left alone, and an already expanded or non-expandable row
    * is skipped.
    */
   public void expandSingleRowIfNecessary() {
      if (realQuotesCount() == 1) {
         final BaseTableRow row = rows().get( 0);
         if( row.auxiliary() ) { S.err("expandSingleRowIfNecessary of aux row!", new Exception()); return; }
         if (!row.expanded() && row.couldBeExpanded()) {
            expandRow( 0);
         }
      }
   }

   @Override
   public TableExpandLogic initExpandLogic() { return new ExpandLogic(); }

   @Override
   public void reloadCurrentPage() {
      // Unsubscribes without sending a request, reloads the page, hands the new rows to the
      // subscription, re-sorts, then subscribes again with a request.
      unsubscribeData( false);
      loadPage( page());
      m_subscription.rows( rows());
      reSort();
      subscribe();
   }

   public void removeRow( QuotesTableRow row) {
      // The row is removed from both the subscription's page data and the sorted list shown, then
      // the table is redrawn.
      m_subscription.removeQuoteRow( m_page, row);
      getSortedRows().remove( row);
      notifyChange();
   }

   public void addRow( QuotePersistentItem quoteItem) { addRow( quoteItem, false); }

   public void addRow( QuotePersistentItem quoteItem, boolean addWithoutNotification) {
      // An item already present (indexOfRow is not -1) is ignored, so duplicates are never added.
      if( indexOfRow( quoteItem) == -1) {
         m_subscription.addQuoteRow(m_page, quoteItem, addWithoutNotification);
         notifyChange();
      }
   }

   public void replaceRows( List<QuotePersistentItem> quoteItems) {
      // Every item but the last is added with addWithoutNotification set to true; for three items
      // the flags are true, true, false. An empty list adds nothing.
      for( int i = 0; i < quoteItems.size(); i++) {
         final QuotePersistentItem quoteItem = quoteItems.get( i);
         addRow( quoteItem, i != quoteItems.size() - 1);
      }
   }

   /**
    * Stores the listener and rows and marks the subscription active exactly when this adapter is
    * subscribed.
    */
   public void saveSubscription() {
      m_subscription.recordListener( m_recordListener);
      m_subscription.rows( rows());
      m_subscription.markActive( m_subscribed);
   }

   @Override
   public void resetSorting() {
      super.resetSorting();
      // Also clears the sort persisted under the page name.
      clearSorting( page().name());
   }

   @Override
   public void loadPage( QuotePage page) {
      super.loadPage( page);
      // Notifying after the base load makes the table show the newly loaded rows.
      notifyChange();

      QuotesTableRow.logMobileplat_2207( String.format( "QtAdptr.loadPage %s, subscribed=%s, qty=%s", page, m_subscribed, rows().size()));
   }

   @Override
   public boolean onSort( Column column, Boolean ascDesc, boolean fromUser, boolean lockPageSorting) {
      // After the base sort, the new order is persisted and a scroll to the top is requested; the
      // method always returns true.
      super.onSort( column, ascDesc, fromUser, lockPageSorting);
      saveSorting( column, ascDesc);
      m_requestedScrollToTop = true;
      return true;
   }

   @Override
   public List itemsToDisplay( QuotePage page) {
      final List quotesItems = super.itemsToDisplay( page);
      return BaseUIUtil.filterList( quotesItems, VISIBLE_QUOTE_ITEM_FILTER);
   }

   /**
    * Numbers the non-fake rows 0, 1, 2... in sorted order, or sets every one to -1 when ascDesc is
    * null; for rows A, fake, B this gives A=0 and B=1. The column id and direction are then saved
    * under the page name.
    */
   public final void saveSorting( Column column, Boolean ascDesc) {
      int order = 0;
      for( BaseQuotesTableRow quotesRow : (List<BaseQuotesTableRow>) (List) getSortedRows()) {
         if (!isFakeRow(quotesRow)) {
            final QuotePersistentItem quoteItem = quotesRow.quoteItem();
            quoteItem.sortOrder( ascDesc != null ? order++ : -1);
         }
      }
      saveSorting( page().name(), column.idForSorting(), ascDesc);
   }

   public void unsubscribe() {
      unsubscribeData( true);
      notifyChange();
   }

   public void subscribe() { subscribeData( true); }

   public void unsubscribeData( boolean sendMDRequest) {
      // When not subscribed this only logs.
      if( m_subscribed) unsubscribeDataSilent( sendMDRequest);
      else QuotesTableRow.logMobileplat_2207( "QuotesAdapter.unsubscribeData IGNORED since not subscribed on " + page());
   }

   /**
    * Returns true only when it actually unsubscribed. With sendMDRequest false, skipMDRequest is
    * set just before setSubscribed(false) and dropped right after, bracketing that one call.
    */
   public boolean unsubscribeDataSilent( boolean sendMDRequest) {
      if( m_subscribed) {
         m_subscription.recordListener( m_recordListener);
         final List rows = rows();
         m_subscription.rows( rows);
         if (!sendMDRequest)
            m_subscription.skipMDRequest();
         m_subscription.setSubscribed( false);
         m_subscribed = false;
         if (!sendMDRequest)
            m_subscription.dropSkipMDRequest();

         QuotesTableRow.logMobileplat_2207( "QuotesAdapter.unsubscribeData unsubscribed rowsNum=" + rows.size() + " on " + page());
         return true;
      }
      return false;
   }

   /**
    * When already subscribed this only logs; otherwise listener and rows are pushed before the
    * subscribed flag is set on both sides.
    */
   public final void subscribeData( boolean sendMDRequest ) {
      if( !m_subscribed) {
         m_subscription.recordListener( m_recordListener);
         final List rows = rows();
         m_subscription.rows( rows);
         if (!sendMDRequest)
            m_subscription.skipMDRequest();
         m_subscription.setSubscribed( true );
         m_subscribed = true;
         QuotesTableRow.logMobileplat_2207( "QuotesAdapter.subscribeData subscribed rowsNum="+ rows.size() +" on " + page());
      }
      else QuotesTableRow.logMobileplat_2207( "QuotesAdapter.subscribeData IGNORED since subscribed on " + page());
   }

   public void notifyOnData() { BaseActivity.lifecycleListener(); }

   /**
    * Stores the layout manager's scroll state and the expanded row's location on the page for a
    * later restore.
    */
   public void save( RecyclerView rv) {
      final QuotePage quotePage = page();
      quotePage.parcelable( rv.getLayoutManager().onSaveInstanceState());

      quotePage.expandedRow( m_expandLogic.expandedRowLoc()); // update expanded row info
   }

   public void restore( RecyclerView rv) {
      final QuotePage quotePage = page();
      // The expanded row is restored before the scroll state is reapplied.
      restoreExpandedRow(rv);
      rv.getLayoutManager().onRestoreInstanceState( quotePage.parcelable());
   }

   public final void restoreExpandedRow(RecyclerView rv) {
      final IntCodeText expandedRow = page().expandedRow();
      // With no saved expanded row it falls back to expanding a lone quote; otherwise the row is
      // found by the saved text and code.
      if (expandedRow == null) expandSingleRowIfNecessary();
      else m_expandLogic.restoreExpandedRow(getSortedRows(), expandedRow.text(), expandedRow.code() );
      rv.requestLayout();
   }

   /**
    * Starts from the base list, drops the two PnL fields when contract PnL is not allowed, adds
    * the expiry type on watchlists when future roll is enabled, and adds bid and ask in every
    * case.
    */
   @Override
   public List getColumnsMktDataField() {
      List list = super.getColumnsMktDataField();

      // drop pnl fields when contract pnl is not allowed
      if (!Client.instance().allowContractPnl()) {
         list.remove(MktDataField.DAILY_PNL);
         list.remove(MktDataField.UNREALIZED_PNL_PERC);
      }

      if (Config.INSTANCE.futureRoll() && page().isWatchlist())
         list.add(MktDataField.EXPIRY_TYPE);
      list.add( MktDataField.BID_PRICE);
      list.add( MktDataField.ASK_PRICE);
      return list;
   }

   /**
    * Returns the base list without the changes made in getColumnsMktDataField.
    */
   public  List getSuperColumnsSnapshotMktDataField() { return super.getColumnsMktDataField(); }

   @Override
   public boolean sortInWorkerThread() { return true;}

   public QuotesSubscription subscription() { return m_subscription; }

   /**
    * Builds ExpandContractDetailsViewHolder for expanded rows, whether chosen by row or by view
    * type, takes expanded-row data from the shared subscription and forwards change notices to the
    * enclosing adapter.
    */
   public class ExpandLogic extends TableExpandLogic {
      @Override
      public ViewHolder createExpanderViewHolder(View v, BaseTableRow row) { return createExpanderViewHolder( v, (QuotesTableRow) row); }
      @Override
      public void notifyRowChange( BaseTableRow row) { notifyRowChange( (QuotesTableRow) row); }

      public ViewHolder createExpanderViewHolder(View v, QuotesTableRow row) { return new ExpandContractDetailsViewHolder( v); }
      @Override
      public ViewHolder createExpanderViewHolder( View v, int viewType) { return new ExpandContractDetailsViewHolder( v); }

      @Override
      public IExpandedRowSubscription expandedRowSubscription() { return m_subscription.expandedRowSubscription(); }

      @Override
      public void notifyChange() { QuotesAdapter.this.notifyChange( true); }

      public void notifyRowChange( QuotesTableRow row) { QuotesAdapter.this.notifyChange( row); }
   }

}
