/*
 * Table row wrapping an OrderDataRecord that turns its fields into display text, colors and
 * ISortableOrder sort keys. A child row takes its parent's parents array and shift level when
 * constructed. The record can be swapped through updateRecord, which AbstractOrdersLogic uses to
 * refresh rows in place. Every getter reads the current record at call time.
 */
package amc.datamodel.orders;

import amc.table.BaseTableRow;
import amc.util.TwsColor;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import orders.OrderDataRecord;

import utils.BaseDataRecord;
import utils.ISortableOrder;
import utils.StringUtils;

public abstract class BaseOrderRow extends BaseTableRow implements ISortableOrder {
    public OrderDataRecord m_record;
    
    /**
     * A child shares its parent's array reference rather than a copy.
     */
    public Long[] m_parents;
    public int m_childShiftLevel;

    public BaseOrderRow(OrderDataRecord record, BaseOrderRow parent) {
        m_record = record;
        if (parent != null) {
            m_parents = parent.parents();
            // The parent's level is copied unchanged; it is not incremented here.
            m_childShiftLevel = parent.childShiftLevel();
        }
    }
    
    public String getDescriptionPart1OrSymbol() {
        String descr;
        // Futures with disambiguation show the symbol. Other rows fall back from the truncated
        // description to description 1 and then to the symbol, moving on whenever
        // BaseUtils.isNotNull rejects a value.
        if (SecType.isFuturesAndDisambiguationAllowed(m_record.secType())) {
            descr = m_record.symbol();
        } else {
            // truncated description, falling back to description-1, then symbol
            descr = m_record.truncatedDescription();
            if (!BaseUtils.isNotNull(descr)) {
                descr = m_record.contractDescription1();
            }
            if (!BaseUtils.isNotNull(descr)) {
                descr = m_record.symbol();
            }
        }

        final ConidEx conidEx = m_record.conidExchObj();
        // For a combo, description 4 is appended after a space: "ABC" and "XYZ" give "ABC XYZ".
        if (conidEx != null && conidEx.isCombo()) {
            final String descr4 = m_record.contractDescription4();
            if (!BaseUtils.isNull(descr4)) {
                descr = StringUtils.concatAll(descr, " ", descr4);
            }
        }
        return descr;
    }

    public String getDescriptionPart2() {
        return m_record.contractDescription2();
    }

    public String getDescription() {
        return m_record.orderDescription();
    }

    public String getFillString() {
        final StringBuilder sb = new StringBuilder();
        String filFormat = m_record.formattedCumFill();
        // The formatted fill is preferred. Otherwise the raw cumFill is shown unless it is null or
        // its intValue is 0; 0.5 truncates to 0 and shows "--". With no fill and no average price
        // the result is "-- @ --".
        if (BaseUtils.isNull(filFormat)) {
            Number cumFill = m_record.cumFill();
            if (cumFill != null && cumFill.intValue() != 0) {
                sb.append(cumFill.toString());
            } else {
                sb.append("--");
            }
        } else {
            sb.append(filFormat);
        }
        sb.append(" @ ");
        final String avgPrice = m_record.avgPrice();
        sb.append(!BaseUtils.isNull(avgPrice) ? avgPrice : "--");
        
        return sb.toString();
    }

    public int getBgColor() {
        final String bgColor = m_record.bgColor();
        // A missing color falls back to white here and to black for the foreground.
        return bgColor == null ? TwsColor.WHITE : TwsColor.parseColor(bgColor);
    }

    public int getFgColor() {
        final String fgColor = m_record.fgColor();
        return fgColor == null ? TwsColor.BLACK : TwsColor.parseColor(fgColor);
    }
    
    public String getStatus() {
        return m_record.orderStatus();
    }
    
    public String getOrderDetailsShort() {
        return m_record.orderDetailsShort();
    }

    public String contractSortKey() {
        return m_record.contractSortKey();
    }

    public String getAccount() {
        return m_record.account();
    }

    public Character getSide() {
        return m_record.side();
    }

    public Long orderId() {
        // This is the only accessor that guards against a null record, such as the alerts fake
        // row's; the others dereference it directly.
        return m_record == null ? null : (Long) m_record.key();
    }

    public Long parentOrderId() {
        return m_record.parentOderId();
    }

    public Long orderTime() {
        return m_record.dataTimeLng();
    }

    public boolean isChildOrder() {
        return m_record.isChildOrder();
    }
    
    public int childShiftLevel() {
        return m_childShiftLevel;
    }
    
    public void childShiftLevel(int childShiftLevel) {
        m_childShiftLevel = childShiftLevel;
    }

    public void parents(Long[] parents) {
        m_parents = parents;
    }
    
    public Long[] parents() {
        return m_parents;
    }

    public OrderDataRecord record() {
        return m_record;
    }

    /**
     * Only the record is replaced; the parents array and shift level are kept.
     */
    public void updateRecord(OrderDataRecord record) {
        m_record = record;
    }
}
