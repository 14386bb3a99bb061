/*
 * Explore top request for a dialect's code name that carries an INDUSTRY tag only when the
 * industry passes BaseUtils.isNotNull.
 */
package com.lannelor.impact.explore

import com.connection.util.BaseUtils

import messages.tags.FixTags

import melneno.WebDrivenExploreTopMessage

class IndustrySupportExploreTopMessage(industry: String?, subType: ExploreTopDialects) :
        WebDrivenExploreTopMessage(subType.codeName()) {

    init {
        if (BaseUtils.isNotNull(industry)) {
            add(FixTags.INDUSTRY.mkTag(industry))
        }
    }
}
