/*
 * Combines the record's current volume and average daily volume into one "volume/average" expander
 * value; a null view throws.
 */
package com.lannelor.impact.options

import android.view.View

import com.lannelor.handydsa.R
import com.connection.util.BaseUtils

import control.Record

class VolumeAvgMdValue(view: View?) : ImpactOptionChainFragment.ExpanderMdValue(R.string.VOLUME_AVG, view!!) {
    override fun value(record: Record): String? {
        val volume: String? = record.volume()
        val avgDailyVolume: String? = record.avgDailyVolume()
        // Null comes back only when both are missing. Otherwise the missing side shows as "-":
        // volume "1200" with no average gives "1200/-", and no volume with average "900" gives
        // "-/900".
        if (BaseUtils.isNull(volume) && BaseUtils.isNull(avgDailyVolume)) {
            return null
        }
        if (!BaseUtils.isNull(volume)) {
            if (!BaseUtils.isNull(avgDailyVolume)) {
                return volume.toString() + "/" + avgDailyVolume
            }
            return volume.toString() + "/-"
        }
        return "-/" + avgDailyVolume
    }
}
