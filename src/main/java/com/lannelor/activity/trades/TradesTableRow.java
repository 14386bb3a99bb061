/*
 * Wraps one Trade as a table row and derives its display values. Side and security type are
 * decoded once at construction. Other values are computed on demand: symbol text, combined info
 * text, local time, side color and FIX field values. The nested NonTradeRow subclasses pass a null
 * trade and stand for placeholder rows, one with a title and one for contract clarification. Each
 * placeholder reports its own orderInt and returns false from isTradeRow. The methods that
 * null-check m_trade work for every row, whereas getTradeTimeHMS, getSideColor and execId read the
 * trade directly and require a trade row.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import android.content.Context;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;
import com.lannelor.shared.ui.table.ContractClarificationColumn;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Side;

import java.util.Calendar;

import messages.BaseMessage;

import trades.ITradeRow;
import trades.Trade;

import utils.SharedUtils;
import utils.TimeUtilities;

public class TradesTableRow extends BaseTableRow  implements IFixFieldDataProvider,  ITradeRow {
    /**
     * One Calendar shared by every row and passed to the time formatter.
     */
    public static final Calendar CALENDAR = Calendar.getInstance();
    public final Trade m_trade;
    public final Side m_side;
    public final SecType m_secType;

    public abstract static class NonTradeRow extends TradesTableRow {
        /**
         * A null trade makes m_side null and m_secType UNKNOWN.
         */
        public NonTradeRow() {
            super( null);
        }

        /**
         * Ordering value for each placeholder kind: NoDataRow gives 1 and
         * ContractClarificationRowType gives 3.
         */
        abstract public int orderInt();

        @Override public boolean  isTradeRow() {return false;}
    }

    public static class NoDataRow extends NonTradeRow{
        public String m_title;
        public int m_rowType;

        public NoDataRow(String title) {
            m_title = title;
            m_rowType = 0;
        }

        @Override public int orderInt() {
            return 1;
        }

        public int rowType() {
            return m_rowType;
        }

        public String title() {
            return m_title;
        }

        @Override public String toString() {
            return "TradesTableRow.NoDataRow[]";
        }
    }

    public static class ContractClarificationRowType extends NonTradeRow implements ContractClarificationColumn.IContractClarificationRow {
        public final String m_contractClarificationType;
        public final ContractClarificationUILogic.OnClarificationListener m_updateTableAction;

        public ContractClarificationRowType(String contractClarificationType, ContractClarificationUILogic.OnClarificationListener updateTableAction) {
            m_contractClarificationType = contractClarificationType;
            m_updateTableAction = updateTableAction;
        }

        @Override public int orderInt() {
            return 3;
        }

        /**
         * Marks the clarification row as auxiliary, unlike other rows.
         */
        @Override public boolean auxiliary() {
            return true;
        }

        @Override public String contractClarificationType() {
            return m_contractClarificationType;
        }

        @Override public ContractClarificationUILogic.OnClarificationListener listener() {
            return m_updateTableAction;
        }
    }

    /**
     * Cached symbol text; only getSymbol writes it, and only for futures rows where disambiguation
     * is allowed.
     */
    public String m_descriptionAndExchange;

    public TradesTableRow(Trade trade) {
        m_trade = trade;
        // Side.get is consulted only when the trade has a side; otherwise the side stays null.
        m_side = trade!=null && trade.side()!=null? Side.get(trade.side() )  : null;
        m_secType = trade!=null ? SecType.get( trade.secType()) : SecType.UNKNOWN;
    }

    @Override
    public String getSymbol() {
        // A non-empty cached value is returned without looking at the trade again.
        String descText = m_descriptionAndExchange;

        if (BaseUtils.isNotNull(descText))
            return descText;

        // A placeholder row has no cache, so it returns the unset cached value.
        if (m_trade == null)
            return descText;

        descText = m_trade.contractDescription1();
        String symbol = m_trade.symbol();

        // The symbol is used when the first description is missing. For example, a futures trade
        // with symbol "AB" and description "CD" gives "AB CD", which is cached. Other security
        // types return the description alone and recompute it on every call.
        if (BaseUtils.isNull(descText))
            descText = symbol;
        else if (BaseUtils.isNotNull(symbol) && SecType.isFuturesAndDisambiguationAllowed(m_trade.secType())) {
            descText = symbol + " " + descText;
            m_descriptionAndExchange = descText;  // cached only for futures
        }

        return descText;

    }

    public String getInfo() {
        StringBuilder builder = new StringBuilder();

        String typeSymbol = getSymbol();
        if (BaseUtils.isNotNull(typeSymbol)) {
            builder.append(typeSymbol);
        }
        // The second description follows a space only if text already exists; for example "AB CD"
        // plus "EF" gives "AB CD EF", and with no symbol the result is just "EF".
        String name = m_trade!=null ? m_trade.contractDescription2() : null;

        if (BaseUtils.isNotNull(name)) {
            if ( builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(name);
        }

        return builder.toString();
    }

    public String getTradeTimeHMS() {
      return TimeUtilities.toLocalTimeZoneHHMMSS(m_trade.tradeTime(), CALENDAR);
    }

    public int getSideColor(Context context) {
        return SharedUtils.getColorBySide(m_trade.side(), context);
    }

    public String execId() {
        return m_trade.executionId();
    }

    @Override public String toString() {
        return "TradesTableRow[" + getSymbol() + ", TradeRow=" + isTradeRow() + "]";
    }

    @Override public String extPosHolder() {return m_trade != null? m_trade.extPosHolder() : null;}

    @Override public String getFixValue(int fid, FixFieldDataProviderParams params) {
        // Reads the field by FIX id through the BaseMessage view of the trade; placeholder rows
        // give null.
        BaseMessage message = m_trade;
        return message != null ? message.getStringValue(fid) : null;
    }

    @Override public boolean liquidationTrade() {
        // Always false for placeholder rows.
        return m_trade != null && m_trade.liquidationTrade();
    }

    public boolean isTradeRow() {
        // NonTradeRow overrides this to false.
        return true;
    }

    public SecType secType() {return m_secType;}

    public Side side() {
        return m_side;
    }

    @Override public Trade trade() {return m_trade;}
}
