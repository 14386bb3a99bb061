package chart;

import com.connection.util.BaseUtils;

import java.util.Hashtable;

import lang.CL;

/**
 * Chart type.
 *
 */
public class ChartType {
    /**
     * Every construction registers its key here, so a second type with an existing key replaces
     * the earlier entry in lookups.
     */
    public final static Hashtable s_chartTypesMap = new Hashtable();
    public final String m_caption;
    public final String m_key;
    public final static ChartType LINE = new ChartType("LINE", CL.get(CL.LINE));
    public final static ChartType BAR = new ChartType("BAR", CL.get(CL.BAR));
    public final static ChartType CANDLE = new ChartType("CANDLE", CL.get(CL.CANDLE));
    /**
     * Registered for key lookup and counted as a bar type, but has no caption.
     */
    public final static ChartType ZERO_BAR = new ChartType("ZBAR", ""); // empty caption, not part of ALL_UI
    public static ChartType [] ALL_UI = {LINE, BAR, CANDLE};
    public static ChartType [] BAR_TYPE = {BAR, CANDLE, ZERO_BAR}; // note: bar type also zbar!!!!
    
    /**
     * Creates instance.
     * @param key                chart name key
     * @param caption            chart name caption
     */
    public ChartType(String key, String caption) {
        m_caption = caption;
        m_key = key;
        s_chartTypesMap.put(key, this);
    }

    /**
     * @param key chart name key
     * @return ChartType by its name key
     */
    public static ChartType getChartTypeByKey(String key) {
        // Returns null for a null key or for a key that was never registered.
        return BaseUtils.isNull(key) ? null : (ChartType) s_chartTypesMap.get(key);
    }

    /**
     * @param chartType chart type
     * @return whether chart type is bar-based
     */
    public static boolean isBarType(ChartType chartType) {
        // Compares by key, so any instance built with a key from BAR_TYPE also counts as a bar
        // type.
        return isBarType(chartType.key());
    }

    /**
     * @param key chart type key
     * @return whether chart type is bar-based
     */
    public static boolean isBarType(String key) {
        boolean res = false;
        for (ChartType chartType : BAR_TYPE) {
            // The key may be null, which gives false.
            if (chartType.key().equals(key)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * @return readable object contents
     */
    @Override
    public String toString() {
        return "ChartType[" + m_key + "]";
    }

    /**
     * @return Returns the caption.
     */
    public String caption() {
        return m_caption;
    }

    /**
     * @return Returns the key.
     */
    public String key() {
        return m_key;
    }
}
