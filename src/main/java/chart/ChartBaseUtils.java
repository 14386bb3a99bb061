/*
 * Returns the larger or smaller of two longs, ignoring any value that S.isNull reports as unset.
 * With one value unset the other is returned; with both unset, v1 is.
 */
package chart;

import utils.S;

public abstract class ChartBaseUtils {
    public static long getMaxValid(long v1, long v2) {
        if (S.isNull(v2) || S.isNull(v1)) {
            if (!S.isNull(v2)) {
                return v2;
            }
        } else {
            return Math.max(v2, v1);
        }
        return v1;
    }

    public static long getMinValid(long v1, long v2) {
        if (S.isNull(v2) || S.isNull(v1)) {
            if (!S.isNull(v2)) {
                return v2;
            }
        } else {
            return Math.min(v2, v1);
        }
        return v1;
    }
}
