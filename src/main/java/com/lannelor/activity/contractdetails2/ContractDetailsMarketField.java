/*
 * Each constant ties a market-data flag and a label resource to a method that reads that field's
 * string from a Record, and static lists pick which constants apply to each instrument group.
 * createFlagsList turns such a list into a FlagsHolder. The six margin constants read nested JSON
 * from record.margin(), keyed first by position side and then by initial or maintenance. They
 * decide their own visibility by comparing long and short values, so either one combined row or
 * separate long and short rows appear. The static block at the end adds the margin constants to
 * the stock, future and option lists only when AllowedFeatures.allowMargins() is true.
 */
package com.lannelor.activity.contractdetails2;

import com.lannelor.handydsa.R;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONObject;

public enum ContractDetailsMarketField {
    /**
     * Uses the three-argument constructor, so coloring is on, price rendering is off and
     * background coloring is on.
     */
    VOLUME(MktDataField.VOLUME.intValue(),
            R.string.TODAY_LONG, true) {
        @Override public String recordValue(Record record) {
            return record.volume();
        }
    },
    AVG_DAILY_VOLUME(MktDataField.AVG_DAILY_VOLUME.intValue(),
            R.string.AVERAGE_LONG, true) {
        @Override public String recordValue(Record record) {
            return record.avgDailyVolume();
        }
    },
    /**
     * Uses the full constructor with all three display options true; CLOSE below is configured the
     * same way.
     */
    OPEN(MktDataField.OPEN.intValue(),
            R.string.OPEN_LABEL_LONG, true, true, true) {
        @Override public String recordValue(Record record) {
            return record.open();
        }
    },
    CLOSE(MktDataField.CLOSE.intValue(),
            R.string.CLOSE_LABEL_LONG, true, true, true) {
        @Override public String recordValue(Record record) {
            return record.close();
        }
    },
    /**
     * Uses the two-argument constructor: no coloring, no price rendering, but background coloring
     * on.
     */
    EPS(MktDataField.EPS.intValue(), R.string.EPS_LABEL) {
        @Override public String recordValue(Record record) {
            return record.eps();
        }
    },
    PE(MktDataField.PE.intValue(), R.string.PE_LABEL) {
        @Override public String recordValue(Record record) {
            return record.pe();
        }
    },
    OPT_IMPL_VOL(MktDataField.OPT_IMPL_VOL.intValue(), R.string.IMP_VOL) {
        @Override public String recordValue(Record record) {
            return record.optImpVol();
        }
    },
    HISTORIC_VOL(MktDataField.HISTORIC_VOL.intValue(), R.string.HIST_VOL) {
        @Override public String recordValue(Record record) {
            return record.histVol();
        }
    },
    HIGH_52_WEEK(MktDataField.HIGH_52_WEEK.intValue(), R.string.HIGH_52) {
        @Override public String recordValue(Record record) {
            return record.high52week();
        }
    },
    LOW_52_WEEK(MktDataField.LOW_52_WEEK.intValue(), R.string.LOW_52) {
        @Override public String recordValue(Record record) {
            return record.low52week();
        }
    },
    HIGH(MktDataField.HIGH.intValue(), R.string.HIGH) {
        @Override public String recordValue(Record record) {
            return record.high();
        }
    },
    LOW(MktDataField.LOW.intValue(), R.string.LOW) {
        @Override public String recordValue(Record record) {
            return record.low();
        }
    },
    DIVIDEND(MktDataField.DIVIDEND.intValue(), R.string.DIVIDEND) {
        @Override public String recordValue(Record record) {
            return record.dividend();
        }
    },
    DIVIDEND_YIELD(MktDataField.DIVIDEND_YIELD.intValue(),
            R.string.DIVIDEND_YIELD_LABEL) {
        @Override public String recordValue(Record record) {
            return record.dividendYield();
        }
    },
    IV_LAST(MktDataField.IV_LAST.intValue(), R.string.IV_LAST) {
        @Override public String recordValue(Record record) {
            return record.ivLast();
        }
    },
    EX_DATE(MktDataField.EX_DATE.intValue(), R.string.EX_DATE) {
        @Override public String recordValue(Record record) {
            return record.exDate();
        }
    },
    DELTA_GREEK(MktDataField.DELTA_GREEK.intValue(), R.string.DELTA_LABEL) {
        @Override public String recordValue(Record record) {
            return record.delta();
        }
    },
    GAMMA_GREEK(MktDataField.GAMMA_GREEK.intValue(), R.string.GAMMA_LABEL) {
        @Override public String recordValue(Record record) {
            return record.gamma();
        }
    },
    THETA_GREEK(MktDataField.THETA_GREEK.intValue(), R.string.THETA_LABEL) {
        @Override public String recordValue(Record record) {
            return record.theta();
        }
    },
    VEGA_GREEK(MktDataField.VEGA_GREEK.intValue(), R.string.VEGA_LABEL) {
        @Override public String recordValue(Record record) {
            return record.vega();
        }
    },
    /**
     * Like VOLUME, coloring is enabled and the rest take the three-argument defaults.
     */
    MKT_CAP(MktDataField.MARKETCAP.intValue(), R.string.MKT_CAP, true) {
        @Override public String recordValue(Record record) {
            return record.marketcap();
        }
    },
    /**
     * All six margin constants share MktDataField.MARGIN as their flag, turn every display option
     * off and override fieldType and visibleInUI.
     */
    MARGIN_INITIAL(MktDataField.MARGIN.intValue(), R.string.MARGIN_INITIAL, false, false, false) {
        @Override public String recordValue(Record record) {
            return getMarginData(record, MARGIN_TYPE_POS, MARGIN_TYPE_INITIAL);
        }

        @Override public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }

        @Override
        public boolean visibleInUI(Record record) {
            // The combined row shows only when it has a value and long and short agree. For
            // example, with long, short and combined all "1000", this row is visible and both side
            // rows are hidden.
            return BaseUtils.isNotNull(MARGIN_INITIAL.recordValue(record)) && BaseUtils.equals(
                    MARGIN_INITIAL_LONG.recordValue(record), MARGIN_INITIAL_SHORT.recordValue(record));
        }
    },
    MARGIN_INITIAL_SHORT(MktDataField.MARGIN.intValue(), R.string.MARGIN_INITIAL_SHORT, false, false, false) {
        @Override public String recordValue(Record record) {
            return getMarginData(record, MARGIN_TYPE_SHORT_POS, MARGIN_TYPE_INITIAL);
        }

        @Override public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }

        @Override
        public boolean visibleInUI(Record record) {
            String marginInitialShort = MARGIN_INITIAL_SHORT.recordValue(record);
            // When the short value is non-null, this condition is exactly the negation of
            // MARGIN_INITIAL's, so at most one of the combined row and this row is shown. Example:
            // long "1000", short "800" gives the side rows.
            return BaseUtils.isNotNull(marginInitialShort) && (BaseUtils.isNull(MARGIN_INITIAL.recordValue(record)) ||
                    !BaseUtils.equals(MARGIN_INITIAL_LONG.recordValue(record), marginInitialShort));
        }
    },
    MARGIN_INITIAL_LONG(MktDataField.MARGIN.intValue(), R.string.MARGIN_INITIAL_LONG, false, false, false) {
        @Override public String recordValue(Record record) {
            return getMarginData(record, MARGIN_TYPE_LONG_POS, MARGIN_TYPE_INITIAL);
        }

        @Override public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }

        @Override
        public boolean visibleInUI(Record record) {
            String marginInitialLong = MARGIN_INITIAL_LONG.recordValue(record);
            // Mirror of the short-side rule: shown when the long value exists and either no
            // combined value exists or long differs from short.
            return BaseUtils.isNotNull(marginInitialLong) && (BaseUtils.isNull(MARGIN_INITIAL.recordValue(record)) ||
                    !BaseUtils.equals(marginInitialLong, MARGIN_INITIAL_SHORT.recordValue(record)));
        }
    },
    MARGIN_MAINTENANCE(MktDataField.MARGIN.intValue(), R.string.MARGIN_MAINTENANCE, false, false, false) {
        @Override public String recordValue(Record record) {
            return getMarginData(record, MARGIN_TYPE_POS, MARGIN_TYPE_MAINTENANCE);
        }

        @Override public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }

        @Override
        public boolean visibleInUI(Record record) {
            // Same rule as MARGIN_INITIAL, applied to the maintenance values.
            return BaseUtils.isNotNull(MARGIN_MAINTENANCE.recordValue(record)) && BaseUtils.equals(
                    MARGIN_MAINTENANCE_LONG.recordValue(record), MARGIN_MAINTENANCE_SHORT.recordValue(record));
        }
    },
    MARGIN_MAINTENANCE_SHORT(MktDataField.MARGIN.intValue(), R.string.MARGIN_MAINTENANCE_SHORT, false, false, false) {
        @Override public String recordValue(Record record) {
            return getMarginData(record, MARGIN_TYPE_SHORT_POS, MARGIN_TYPE_MAINTENANCE);
        }

        @Override public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }

        @Override
        public boolean visibleInUI(Record record) {
            String marginMaintSh = MARGIN_MAINTENANCE_SHORT.recordValue(record);
            // Complements MARGIN_MAINTENANCE's condition whenever the short maintenance value is
            // non-null.
            return BaseUtils.isNotNull(marginMaintSh) && (BaseUtils.isNull(MARGIN_MAINTENANCE.recordValue(record)) ||
                    !BaseUtils.equals(MARGIN_MAINTENANCE_LONG.recordValue(record), marginMaintSh));
        }
    },
    MARGIN_MAINTENANCE_LONG(MktDataField.MARGIN.intValue(), R.string.MARGIN_MAINTENANCE_LONG, false, false, false) {
        @Override public String recordValue(Record record) {
            return getMarginData(record, MARGIN_TYPE_LONG_POS, MARGIN_TYPE_MAINTENANCE);
        }

        @Override public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }

        @Override
        public boolean visibleInUI(Record record) {
            String marginMaintLong = MARGIN_MAINTENANCE_LONG.recordValue(record);
            // Mirror of the short maintenance rule for the long side.
            return BaseUtils.isNotNull(marginMaintLong) && (BaseUtils.isNull(MARGIN_MAINTENANCE.recordValue(record)) ||
                    !BaseUtils.equals(marginMaintLong, MARGIN_MAINTENANCE_SHORT.recordValue(record)));
        }
    },

    /**
     * Flag 0 and label 0 with a null value; createFlagsList skips it. Through the two-argument
     * constructor it still has background coloring on.
     */
    GAP_FILLER(0, 0) {
        @Override
        public String recordValue(Record record) {
            return null;
        }
    };

    /**
     * Set once per constant by the constructor and only read through the accessors below.
     */
    private final int                 m_mktDataFlag;
    private final int                 m_labelResourceId;
    private final boolean             m_supportColoring;
    private final boolean             m_supportBackgroundColoring;
    private final boolean             m_supportPriceRendering;

	/**
	 * The first three keys pick a position section inside the margin JSON; the two that follow
	 * pick the initial or maintenance value within that section.
	 */
	private static final String MARGIN_TYPE_POS = "x";
	private static final String MARGIN_TYPE_LONG_POS = "l";
	private static final String MARGIN_TYPE_SHORT_POS = "s";
    private static final String MARGIN_TYPE_INITIAL = "i";
    private static final String MARGIN_TYPE_MAINTENANCE = "m";

	/**
	 * Default for every constant; only the six margin constants override it to MARGIN_DATA.
	 */
	public FieldType fieldType() {
        return FieldType.REGULAR;
    }

    /**
     * Defaults: coloring off, price rendering off, background coloring on.
     */
    ContractDetailsMarketField(int mktDataFlag, int labelResourceId) {
        this(mktDataFlag, labelResourceId, false, false, true);
    }

    ContractDetailsMarketField(int mktDataFlag, int labelResourceId, boolean supportColoring) {
        this(mktDataFlag, labelResourceId, supportColoring, false, true);
    }

    /**
     * The parameter order (coloring, price rendering, background coloring) differs from the field
     * declaration order, so swapping the last two arguments silently changes rendering.
     */
    ContractDetailsMarketField(int mktDataFlag, int labelResourceId, boolean supportColoring,
            boolean supportPriceRendering, boolean supportBackgroundColoring) {
        m_mktDataFlag = mktDataFlag;
        m_labelResourceId = labelResourceId;
        m_supportColoring = supportColoring;
        m_supportBackgroundColoring = supportBackgroundColoring;
        m_supportPriceRendering = supportPriceRendering;
    }

    /**
     * An empty list yields an empty FlagsHolder and a null list throws NullPointerException. A
     * list holding all six margin constants passes the same MARGIN flag to add six times.
     */
    public static FlagsHolder createFlagsList(final List<ContractDetailsMarketField> fields) {
        FlagsHolder flags = new FlagsHolder();
        for (ContractDetailsMarketField field : fields) {
            // Enum equals is identity, so only the GAP_FILLER constant itself is excluded, keeping
            // its 0 flag out of the holder.
            if (!field.equals(GAP_FILLER)) {
                flags.add(field.mktDataFlag());
            }
        }
        return flags;
    }

    /**
     * Returns the value stored under {@code poss} inside the {@code type} section of the
     * record's margin data, or null when the margin data or that section is missing.
     */
    private static String getMarginData(Record record, String type, String poss) {
        JSONObject marginData = record.margin();
        if (marginData != null) {
            // optJSONObject gives null when the side key is absent or not an object, which ends up
            // in the null return below.
            JSONObject posData = marginData.optJSONObject(type);
            if (posData != null) {
                // org.json's optString returns an empty string rather than null when the key is
                // absent, so a present side section always produces a non-null result.
                return posData.optString(poss);
            }
        }
        return null;
    }

    /**
     * Returns the string under "h" in the margin object, or null when the record has no margin
     * object.
     */
    public static String getMarginHeader(Record record) {
        JSONObject marginData = record.margin();
        if (marginData != null) {
            return marginData.optString("h");
        }
        return null;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    public int mktDataFlag() {
        return m_mktDataFlag;
    }

    /**
     * Abstract, so every constant must supply its own body; GAP_FILLER's returns null.
     */
    public abstract String recordValue(Record record);

    public boolean supportBackgroundColoring() {
        return m_supportBackgroundColoring;
    }

    public boolean supportColoring() {
        return m_supportColoring;
    }

    public boolean supportPriceRendering() {
        return m_supportPriceRendering;
    }
    /**
     * Default for all non-margin constants; each margin constant replaces it with its long/short
     * comparison.
     */
    public boolean visibleInUI(Record record) {
        return true;
    }
    /**
     * Built as a mutable ArrayList rather than the fixed-size Arrays.asList view, so entries can
     * be appended later.
     */
    public static final List<ContractDetailsMarketField> CFD_FLAGS = new ArrayList(
            Arrays.asList(OPEN, CLOSE, HIGH_52_WEEK, LOW_52_WEEK, VOLUME, AVG_DAILY_VOLUME, IV_LAST, MKT_CAP, EPS, PE,
                    DIVIDEND, DIVIDEND_YIELD, HISTORIC_VOL));

    /**
     * A separate copy, so appending margin fields to stocks in the static block leaves CFD_FLAGS
     * unchanged.
     */
    public static final List<ContractDetailsMarketField> STK_FLAGS = new ArrayList(CFD_FLAGS);

    /**
     * Single-element selection from the larger stock and CFD list; the other lists whose names end
     * in _TOP_FLAG hold zero or one constant as well.
     */
    public static final List<ContractDetailsMarketField> STK_CFD_TOP_FLAG = new ArrayList(
            Arrays.asList(HISTORIC_VOL));

    public static final List<ContractDetailsMarketField> IND_FLAGS = new ArrayList(
            Arrays.asList(OPEN, CLOSE, OPT_IMPL_VOL, HISTORIC_VOL, LOW_52_WEEK, HIGH_52_WEEK));

    public static final List<ContractDetailsMarketField> IND_TOP_FLAG = new ArrayList(
            Arrays.asList(HISTORIC_VOL));

    public static final List<ContractDetailsMarketField> FUT_FLAGS = new ArrayList(
            Arrays.asList(OPEN, CLOSE, VOLUME, IV_LAST, HISTORIC_VOL));

    /**
     * Empty, so no future field is selected here.
     */
    public static final List<ContractDetailsMarketField> FUT_TOP_FLAG = new ArrayList(
            Arrays.asList());

    public static final List<ContractDetailsMarketField> FOP_BAG_FLAGS = new ArrayList(
            Arrays.asList(VOLUME, AVG_DAILY_VOLUME, OPEN, CLOSE, GAMMA_GREEK, DELTA_GREEK, THETA_GREEK, VEGA_GREEK));

    /**
     * Copied for the same reason as STK_FLAGS: margin fields are appended to OPT but not to
     * FOP_BAG_FLAGS.
     */
    public static final List<ContractDetailsMarketField> OPT = new ArrayList(FOP_BAG_FLAGS);

    public static final List<ContractDetailsMarketField> OPT_FOP_BAG_TOP_FLAG = new ArrayList(Arrays
            .asList(DELTA_GREEK));

    public static final List<ContractDetailsMarketField> WAR_IOPT_FLAGS = new ArrayList(
            Arrays.asList(OPEN, CLOSE, VOLUME, AVG_DAILY_VOLUME));

    public static final List<ContractDetailsMarketField> WAR_IOPT_TOP_FLAG = new ArrayList(
            Arrays.asList());

    /**
     * CLOSE appears both here and in CASH_CMDY_TOP_FLAG.
     */
    public static final List<ContractDetailsMarketField> CASH_CMDY_FLAGS = new ArrayList(
            Arrays.asList(HIGH, LOW, CLOSE));

    public static final List<ContractDetailsMarketField> CASH_CMDY_TOP_FLAG = new ArrayList(
            Arrays.asList(CLOSE));

	/**
	 * Declared before the static block on purpose: static initializers run in textual order, so
	 * moving the block above this line would make addAll receive null and throw.
	 */
	public static final List<ContractDetailsMarketField> MARGIN_FLAGS =
            new ArrayList(Arrays.asList(MARGIN_INITIAL, MARGIN_INITIAL_SHORT, MARGIN_INITIAL_LONG,
                    MARGIN_MAINTENANCE, MARGIN_MAINTENANCE_SHORT, MARGIN_MAINTENANCE_LONG));
	static {
		// Evaluated once, when the enum class is initialized; afterward the lists reflect that
		// single check.
		if(AllowedFeatures.allowMargins()){
			STK_FLAGS.addAll(MARGIN_FLAGS);
			FUT_FLAGS.addAll(MARGIN_FLAGS);
			OPT.addAll(MARGIN_FLAGS);
		}
	}

    /**
     * Lets callers tell the margin rows from ordinary market-data rows without checking individual
     * constants.
     */
    public static enum FieldType {
        REGULAR, MARGIN_DATA,
    }
}
