/*
 * Adapts a DataRow into a table-row model for a price ladder. Price text and colors come straight
 * from the row, while two SizeInfo views give the bid and ask sides one shared interface. Each
 * view reads its own value and colors from the same DataRow, and its own default background from
 * setDefaultBg. SizeInfo is an inner class, so both views read m_data at call time, and
 * reassigning m_data changes what they report.
 */
package amc.datamodel.alrafen;

import amc.table.BaseTableRow;

import alrafen.DataRow;

/**
 * The view row model
 */
public class AlraFenBaseRow extends BaseTableRow {
    public DataRow m_data;
    /**
     * Both default backgrounds stay 0 until setDefaultBg is called.
     */
    public int m_defaultBidBg;
    public int m_defaultAskBg;
    
    public final SizeInfo m_bidInfo = new SizeInfo() {
        @Override
        public String valueImpl() {
            return m_data.rowBid();
        }

        @Override
        public int color1() {
            return m_data.bidColor1();
        }

        @Override
        public int color2() {
            return m_data.bidColor2();
        }
        
        @Override
        public int defaultBg() {
            return m_defaultBidBg;
        }
    };
    
    public final SizeInfo m_askInfo = new SizeInfo() {
        @Override
        public String valueImpl() {
            return m_data.rowAsk();
        }

        @Override
        public int color1() {
            return m_data.askColor1();
        }

        @Override
        public int color2() {
            return m_data.askColor2();
        }

        @Override
        public int defaultBg() {
            return m_defaultAskBg;
        }
    };
    
    
    public AlraFenBaseRow(DataRow data) {
        m_data = data;
    }
    
    public boolean focused() {
        return m_data.focus();
    }
    
    public String price() {
        // A null price is shown as an empty string; rowPrice is read twice.
        return m_data.rowPrice() != null ? m_data.rowPrice() : "";
    }
    
    public int priceBGColor() {
        return m_data.priceBGColor();
    }
    
    public int priceFGColor() {
        return m_data.priceFGColor();
    }
    
    public SizeInfo askInfo() {
        return m_askInfo;
    }
    
    public SizeInfo bidInfo() {
        return m_bidInfo;
    }
    
    public void setDefaultBg(int defaultBidBg, int defaultAskBg) {
        m_defaultBidBg = defaultBidBg;
        m_defaultAskBg = defaultAskBg;
    }
    
    /**
     * Bid or ask size info
     */
    public abstract class SizeInfo {
        public String getValue() {
            // A null value from the subclass is turned into an empty string, so callers never
            // receive null.
            String impl = valueImpl();
            if (impl == null) {
                return "";
            }
            return impl;
        }
        
        public String getOrderTypeString() {
            // order type is encoded in the RGB part of the first color
            switch (color1() & 0x00FFFFFF) {
                case 0x00F000: return "LMT";
                case 0x81D27D: return "SLMT";
                case 0xE60014: return "STP";
                default: return "";
            }
        }
        
        public abstract int defaultBg();
        
        public abstract int color1();
        public abstract int color2();

        public abstract String valueImpl();
    }
}
