/*
 * Builds and orders the rows of a trades list from a trades data model. dataChanged only runs once
 * dataModel has supplied a model. It copies the model's trades into rows and adds either an
 * empty-state row or one contract clarification row. It then resets and force-sorts the rows and
 * reports the trades to the fragment. The inner sorting model reads the adapter's current sort
 * method to pick a primary comparator. Rows that are NonTradeRow instances go after all other
 * rows, and ties are broken by newest trade time, then hash code. The clarification row's callback
 * can re-enter dataChanged.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.widget.ListView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableRowAdapter;
import com.lannelor.shared.ui.table.ContractClarificationColumn;
import com.lannelor.shared.ui.table.IBaseTableAdapter;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.sort.SortingModel;
import com.connection.util.BaseUtils;

import control.Side;

import crypto.ContractClarificationManager;
import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import trades.Trade;
import trades.TradeSortMethod;

import utils.ArrayUtils;
import utils.S;
import utils.TimeUtilities;

public class TradesAdapter extends BaseTableRowAdapter {
	
    /**
     * Field initializers run after the superclass constructor returns, so this lookup happens once
     * the base adapter is constructed and before the constructor body below.
     */
    public final ListView m_tradesList = (ListView) findViewById(R.id.trades_list);
    public final TradesFragment m_fragment;

    public TradesDataModel m_dataModel;

    public TradeSortMethod m_tradeSortMethod;

    public final Layout m_contractClarificationLayout;


    public TradesAdapter(final TradesFragment f) {
        this(f, R.layout.cell_container_with_divider, BaseLayoutManager.getTradesLayout());
    }

    public TradesAdapter(final TradesFragment fragment, final int layoutId, final Layout layout) {
        super(fragment, layoutId, layout);

        // The adapter registers itself with the list, so any later notify calls redraw this
        // ListView.
        m_tradesList.setAdapter(this);
        m_fragment = fragment;
        // Clarification rows are drawn with this single-column layout instead of the trades layout
        // passed to the constructor.
        m_contractClarificationLayout = new Layout(Layout.asList(new ContractClarificationColumn()));
    }

    public int getRowResourceId(TradesTableRow row) {
        if (row instanceof TradesTableRow.ContractClarificationRowType) {
            return R.layout.crypto_inline_notification_row_wrapper;
        } else {
            return super.getRowResourceId(row);
        }
    }

    /**
     * Returned types must stay below getViewTypeCount (2): clarification rows use type 1 and every
     * other row uses type 0.
     */
    @Override
    public int getItemViewType( BaseTableRow row) {
        if (row instanceof TradesTableRow.ContractClarificationRowType) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public Layout getRowLayout(TradesTableRow row) {
        if (row instanceof TradesTableRow.ContractClarificationRowType) {
            return m_contractClarificationLayout;
        } else {
            return super.getRowLayout(row);
        }
    }

    @Override
    public SortingModel createSortModel(final Context context) {
        return new TradeSortingModel(context, this, false);
    }

    public void dataChanged() {
        if ( m_dataModel == null ) {
            return;
        }

        // The adapter's own row list is cleared and refilled in place rather than replaced.
        final List<TradesTableRow> rows = getRows();
        rows.clear();
        
        // Iterating a copy keeps the loop independent of later changes to the model's list.
        final List<Trade> items = new ArrayList<>( m_dataModel.tradesList() );
        
        for (Trade trade : items) {
            rows.add(new TradesTableRow(trade));
        }

        // With no trades, a no-data row is added only if supportsNoDataRowType allows it, and here
        // it returns false. With trades, at most one clarification row may be appended.
        if ( items.isEmpty() ) {
            if ( supportsNoDataRowType() ) {
                rows.add( new TradesTableRow.NoDataRow( emptyString()));
            }
        } else {
        	addFakeRows( rows, items );
        }

        m_tradesList.setFocusable( !items.isEmpty() ); // an empty table does not capture focus

        // Sort
        resetSortedRows();
        applyDefSort();

        // Notify observer of data set change
        m_fragment.dataSetChanged(items);
    }

    public boolean supportsNoDataRowType() {
        return false;
    }

    /**
     * Only the first trade with a non-null clarification type decides the row. For example, with
     * trade types [null, X, Y], one row for X is added, and only if it can be requested from the
     * POSITION origin.
     */
    public void addFakeRows(List<TradesTableRow> rows, List<Trade> trades) {
        List<Trade> clarifiedTrades = ArrayUtils.filter( trades, t -> BaseUtils.isNotNull( t.contractClarificationType() ) );
        if ( S.isNotNull( clarifiedTrades ) ) {
            String type = clarifiedTrades.get(0).contractClarificationType();
            if (ContractClarificationManager.getInstance().canBeRequested(type, ContractClarificationOrigin.POSITION)) {
                // When the clarification reports a refresh, all rows are rebuilt. The list is
                // notified in either case.
                rows.add(new TradesTableRow.ContractClarificationRowType(type, (refreshed) -> {
                    if (refreshed) {
                        dataChanged();
                    }
                    notifyDataSetChanged();
                }));
            }
        }
    }

    public void applyDefSort() {
        sortRowsForcedAndNotify();
    }

    @Override
    public boolean isEnabled( int position) {
        // Auxiliary rows cannot be selected or clicked.
        return ! ((TradesTableRow) getItem( position)).auxiliary();
    }

    public void dataModel(TradesDataModel model) {
        m_dataModel = model;
    }

    /**
     * Returns true and re-sorts only when the method actually changes. Passing the current method
     * does nothing and returns false.
     */
    public boolean updateTradeSortMethodAndNotify(final TradeSortMethod sortMethod ) {
        boolean processed = false; // did something happen as result of this call
        
        if ( m_tradeSortMethod != sortMethod ) {
            m_tradeSortMethod = sortMethod;
            processed = true;
            
            sortRowsForcedAndNotify();    
        } 
        
        return processed;
    }

    public class TradeSortingModel extends SortingModel {

    	/**
    	 * This single Calendar is handed to toLocalCalendar on every time comparison.
    	 */
    	public final Calendar m_sharedCalendar = Calendar.getInstance();

        public TradeSortingModel(final Context context, IBaseTableAdapter adapter, boolean doCallAdapterNotify) {
            super(context, adapter, doCallAdapterNotify);
        }

        @Override
        public List sort( List rows) {
        	try {
				Comparator<TradesTableRow> primaryComparator = null;
				// While m_tradeSortMethod is still null, this switch throws NullPointerException.
				// The catch then falls back to the base sort.
				switch (m_tradeSortMethod) {
					case ALPHABETICAL_SYMBOL:
						primaryComparator = createSymbolAToZComparator(true);
						break;
					case ALPHABETICAL_SYMBOL_REVERSED:
						primaryComparator = createSymbolAToZComparator(false);
						break;
					case BUYS_AND_SELLS:
						primaryComparator = createBuysAndSellsComparator(true);
						break;
					case SELLS_AND_BUYS:
						primaryComparator = createBuysAndSellsComparator(false);
						break;

					default:
						primaryComparator = createMostRecentComparator();
						break;
				}

				// Order of precedence: row kind first, then the chosen method, then newest trade
				// time, then hash code, so two distinct rows rarely compare equal.
				primaryComparator = getNonTradeRowComparator()
						.thenComparing(primaryComparator)
						.thenComparing(createMostRecentComparator()) //ties are broken by trade time
						.thenComparingInt(Object::hashCode);//last tie-breaker

				rows.sort(primaryComparator);
				return rows;
			} catch (Exception ex) {
				S.err(ex);
				return super.sort(rows);
			}
        }

		public final Comparator<TradesTableRow> createMostRecentComparator() {
			// The operands are swapped to sort newest first. For trade times 1000 and 2000,
			// Long.compare(2000, 1000) is positive, so the 2000 row comes first.
			return (tr1, tr2) -> Long.compare(getTimeInMillisAsInt(tr2), getTimeInMillisAsInt(tr1));
		}

        public final long getTimeInMillisAsInt(TradesTableRow tr1) {
            return TimeUtilities.toLocalCalendar( tr1.trade().tradeTime(),  m_sharedCalendar ).getTimeInMillis();
        }

        public final Comparator<TradesTableRow> createSymbolAToZComparator(boolean aToZ) {
            return (tr1, tr2) -> {
					// When aToZ is false, the operands are swapped, which reverses the order. A
					// row with a null symbol compares equal to any other row, so later comparators
					// decide.
					TradesTableRow second = aToZ ? tr2 : tr1;
					TradesTableRow first = aToZ ? tr1 : tr2;
					String s1 = first.getSymbol();
					String s2 = second.getSymbol();
					if (s1 != null && s2 != null) {
						return s1.compareTo(s2);
					} else {
						return 0; //rows without a symbol keep their order
					}
				};
        }

		public final Comparator<TradesTableRow> createBuysAndSellsComparator(boolean buysOnTop) {
			return (tr1, tr2) ->
					Integer.compare(getOrderIntForBuysAndSells(tr1, buysOnTop), getOrderIntForBuysAndSells(tr2, buysOnTop));
		}

		/**
		 * With buysOnTop true, BUY maps to 1 and SELL to 2. Another side with sortingOrder 3 maps
		 * to 3 + 2 = 5, and one with sortingOrder 0 maps to 2, tying with SELL. A sortingOrder at
		 * or above MAX_VALUE - 2 is clamped to MAX_VALUE so the addition cannot overflow.
		 */
		public final int getOrderIntForBuysAndSells(TradesTableRow tr, boolean buysOnTop) {
			Side side = Side.get(tr.trade().side());
			int buyOrderInt = buysOnTop ? 1 : 2;
			int sellOrderInt = buysOnTop ? 2 : 1;
			int otherSidesBeginningOrder = 2; //second logical order after BUYs and SELLs is first order for other sides.
			if (side == Side.BUY_SIDE) {
				return buyOrderInt;
			} else if (side == Side.SELL_SIDE) {
				return sellOrderInt;
			} else {
				if (side.sortingOrder() >= Integer.MAX_VALUE - otherSidesBeginningOrder) {
					return Integer.MAX_VALUE;
				} else {
					return side.sortingOrder()+otherSidesBeginningOrder;
				}
			}
		}

		/**
		 * Two NonTradeRow instances order by ascending orderInt. A single NonTradeRow goes after
		 * the other row. Two trade rows compare equal here and defer to the next comparator.
		 */
		public final Comparator<TradesTableRow> getNonTradeRowComparator() {
            return (tr1, tr2) -> {

					boolean tr1IsNonTradeRow = tr1 instanceof TradesTableRow.NonTradeRow;
					boolean tr2IsNonTradeRow = tr2 instanceof TradesTableRow.NonTradeRow;
					if (tr1IsNonTradeRow && tr2IsNonTradeRow) {
						return Integer.compare(((TradesTableRow.NonTradeRow) tr1).orderInt(), ((TradesTableRow.NonTradeRow) tr2).orderInt());
					} else if (tr1IsNonTradeRow) {
						return 1;
					} else if (tr2IsNonTradeRow) {
						return -1;
					}
					return 0;
				};
    }
}

}
