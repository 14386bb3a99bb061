/*
 * Collects timing stats for the option chain table. logStat writes the milliseconds since the last
 * reset together with the adapter's getView counter and the view holder's create and update
 * counters. resetStat clears those counters and restarts the clock. logStatIfNeeded logs only
 * while s_countStat is true.
 */
package com.lannelor.activity.combo;

import utils.S;

public abstract class OptPerfStatMgr
{
    public static boolean s_countStat = false;

    public static long m_resetTimeNano = System.nanoTime();

    public static void logStatIfNeeded(String msg)
    {
        if(s_countStat)
        {
            logStat(msg);
        }
    }

    public static String logStat(String msg)
    {
        // Nanoseconds divided by 1000000f give milliseconds as a float, so 2500000 ns prints as
        // 2.5 ms.
        String s = msg + ": (" + (System.nanoTime() - m_resetTimeNano) / 1000000f + " ms)" +
                   " \n OptionChainTableAdapter.getView" + OptionChainTableAdapter.s_getViewStat.log() +
                   "\n OptionChainViewHolder.create" + OptionChainViewHolder.s_createStat.log() +
                   "\n OptionChainViewHolder.update" + OptionChainViewHolder.s_updateStat.log() +
                   "\n";
        S.err(s);
        return s;
    }

    public static void resetStat()
    {
        OptionChainTableAdapter.s_getViewStat.reset();
        OptionChainViewHolder.s_createStat.reset();
        OptionChainViewHolder.s_updateStat.reset();
        m_resetTimeNano = System.nanoTime();
    }
}
