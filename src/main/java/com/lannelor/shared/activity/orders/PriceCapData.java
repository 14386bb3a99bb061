/*
 * Immutable holder for a price cap's type, offset and offset amount, kept as strings. Its equals
 * compares the type and amount as strings after BaseUtils.notNull, and the offsets numerically.
 */
package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

public class PriceCapData
{
    public final String m_priceCapType;
    public final String m_offset;
    public final String m_offsetAmt;

    public PriceCapData(final String priceCapType, final String offset, final String offsetAmt)
    {
        m_priceCapType = priceCapType;
        m_offset = offset;
        m_offsetAmt = offsetAmt;
    }

    // Offsets are compared numerically rather than as strings.
    public final boolean equalsOffset(final String offset1, final String offset2)
    {
        // For example, "1.0" and "1" are equal. Two null offsets are also equal, while exactly one
        // null offset or an unparsable one gives false.
        if (BaseUtils.isNotNull(offset1) && BaseUtils.isNotNull(offset2)) {
            try {
                double dOffset1 = Double.parseDouble(offset1);
                double dOffset2 = Double.parseDouble(offset2);
                return dOffset1 == dOffset2;
            } catch (NumberFormatException e) {
                // ignore
            }
            return false;
        } else {
            return (BaseUtils.isNull(offset1) && BaseUtils.isNull(offset2));
        }
    }

    public String offset()
    {
        return m_offset;
    }

    public String offsetAmt()
    {
        return m_offsetAmt;
    }

    public String priceCapType()
    {
        return m_priceCapType;
    }

    @Override
    public boolean equals(final Object thatObj)
    {
        if (thatObj instanceof PriceCapData) {
            PriceCapData that = (PriceCapData)thatObj;
            return (BaseUtils.notNull(m_priceCapType).equals(BaseUtils.notNull(that.priceCapType())) &&
                BaseUtils.notNull(m_offsetAmt).equals(BaseUtils.notNull(that.offsetAmt())) &&
                equalsOffset(m_offset, that.offset()));
        }

        return false;
    }
}
