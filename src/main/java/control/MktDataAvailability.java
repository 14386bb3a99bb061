/*
 * Models market data availability as single-character codes, each with a display name. A status
 * string is tested by checking whether it contains a code. One status string can carry several
 * codes at once, e.g. "Ri" holds both REALTIME and INCOMPLETE, so the static predicates test one
 * code or combine several. getByValue scans an array in order and returns the first code found, or
 * BLANK, so array order decides the result when several codes are present. Codes are
 * case-sensitive: P and p, and D and d, are different statuses.
 */
package control;

import com.connection.util.BaseUtils;

import lang.CL;

public class MktDataAvailability {

    public final String m_value;
    public final String m_name;

    /**
     * Fallback returned by getByValue, with an empty name. Its code E appears in neither lookup
     * array.
     */
    public static final MktDataAvailability BLANK = new MktDataAvailability( "E", "");
    /**
     * Display names are fetched through CL once, when the class initializes.
     */
    public static final MktDataAvailability REALTIME = new MktDataAvailability( "R", CL.get( CL.REALTIME));
    public static final MktDataAvailability DELAYED = new MktDataAvailability( "D", CL.get( CL.DELAYED));
    public static final MktDataAvailability NO_DATA = new MktDataAvailability( "N", CL.get( CL.NO_DATA));
    public static final MktDataAvailability FAUX_DATA = new MktDataAvailability( "F", CL.get( CL.FAUX_DATA));
    public static final MktDataAvailability FROZEN = new MktDataAvailability( "Z", CL.get( CL.FROZEN));
    public static final MktDataAvailability STREAMING = new MktDataAvailability( "S", CL.get( CL.STREAMING));
    public static final MktDataAvailability INCOMPLETE = new MktDataAvailability( "i", CL.get( CL.INCOMPLETE));
    public static final MktDataAvailability VDR_EXEMPT = new MktDataAvailability( "v", CL.get( CL.VDR_EXEMPT));
    public static final MktDataAvailability SNAPSHOT = new MktDataAvailability( "P", CL.get( CL.SNAPSHOT));
    public static final MktDataAvailability DETAILS = new MktDataAvailability( "p", CL.get( CL.DETAILS));
    public static final MktDataAvailability BOOK_TRADER_SUPPORTED = new MktDataAvailability( "B", CL.get( CL.BOOK_TRADER));
    public static final MktDataAvailability PERFORMANCE_DETAILS = new MktDataAvailability( "d", CL.get( CL.PERFORMANCE_DETAILS));

    /**
     * Order matters for getByValue: for "Ri", REALTIME is found before INCOMPLETE and wins.
     */
    public final static MktDataAvailability[] MARKET_DATA_STATUSES_LIST =
        new MktDataAvailability[]
    {
            REALTIME,
            DELAYED,
            NO_DATA,
            FAUX_DATA,
            FROZEN,
            STREAMING,
            INCOMPLETE,
    };

    public final static MktDataAvailability[] SNAPSHOT_CONSOLIDATED_LIST =
        new MktDataAvailability[]
    {
            SNAPSHOT,
            DETAILS,
    };

    public MktDataAvailability( String value, String name)
    {
        m_value = value;
        m_name = name;
    }

    /**
     * A value failing BaseUtils.isNotNull gives false. Otherwise the code may sit anywhere in the
     * string, e.g. DELAYED on "RD" is true.
     */
    public boolean valueContains( String value)
    {
        if( BaseUtils.isNotNull(value))
        {
            return value.contains( m_value);
        }
        return false;
    }

    /**
     * An incomplete status that is neither frozen nor exempt counts as SNAPSHOT even without P.
     * Otherwise P beats p: "Pp" gives SNAPSHOT, "p" gives DETAILS, and "R" gives BLANK.
     */
    public static MktDataAvailability getSnapshotFlag( String value)
    {
        if( isIncompleteWithVdr( value))
        {
            return SNAPSHOT;
        }
        return getByValue( SNAPSHOT_CONSOLIDATED_LIST, value);
    }

    public static MktDataAvailability getByValue( MktDataAvailability[] aValues, String value)
    {
        for( MktDataAvailability status : aValues)
        {
            if( status.valueContains(value))
            {
                return status;
            }
        }
        return MktDataAvailability.BLANK;
    }

    /**
     * Faux data counts as delayed too, so "F" alone returns true.
     */
    public static boolean isDelayed( String value)
    {
        return MktDataAvailability.DELAYED.valueContains(value) || MktDataAvailability.FAUX_DATA.valueContains(value);
    }

    /**
     * Incomplete data still counts as realtime here, so "i" alone returns true.
     */
    public static boolean isRealtime( String value)
    {
        return MktDataAvailability.REALTIME.valueContains(value) ||
               MktDataAvailability.STREAMING.valueContains(value) ||
               MktDataAvailability.INCOMPLETE.valueContains(value);
    }

    public static boolean isIncomplete( String value)
    {
        return MktDataAvailability.INCOMPLETE.valueContains(value);
    }

    /**
     * For example, "i" is true, while "iZ" and "iv" are both false.
     */
    public static boolean isIncompleteWithVdr( String value)
    {
        // return true if Incomplete that is not Frozen and that is not VDR Exempt
        return !isFrozen( value) && isIncomplete( value) && !isVDRExempt( value);
    }

    public static boolean isVDRExempt( String value)
    {
        return MktDataAvailability.VDR_EXEMPT.valueContains(value);
    }

    public static boolean isFrozen( String value)
    {
        return MktDataAvailability.FROZEN.valueContains(value);
    }

    public static boolean isSnapshot( String value)
    {
        return MktDataAvailability.SNAPSHOT.valueContains(value);
    }

    public static boolean isDetails( String value)
    {
        return MktDataAvailability.DETAILS.valueContains(value);
    }

    public static boolean isSnapshotOrDetails( String value)
    {
        return isSnapshot(value) || isDetails(value);
    }

    /**
     * Eligible when not exempt, and either incomplete but not frozen, or carrying P or p. For
     * example, "Zp" is true, "Zi" is false, and "Pv" is false.
     */
    public static boolean isImpactOrderEntrySnapshotEligible( String value)
    {
        return !isVDRExempt( value) && ((!isFrozen( value) && isIncomplete(value)) || isSnapshotOrDetails( value));
    }

    /**
     * Tests only the BOOK_TRADER_SUPPORTED code B.
     */
    public static boolean isAlraFenEnabled( String value)
    {
        return BOOK_TRADER_SUPPORTED.valueContains( value);
    }

    public static boolean isPerformanceDetailsEnabled( String value)
    {
        return PERFORMANCE_DETAILS.valueContains( value);
    }

    @Override
    public String toString()
    {
        return "MktDataAvailability[" + m_name + "]";
    }
}
