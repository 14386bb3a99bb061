/*
 * Adds give-specific display rules (details, search, donate) to the base rule set and answers two
 * layout questions from a list of active rules.
 */
package com.lannelor.impact.give;

import com.lannelor.shared.web.BaseDisplayRule;

import java.util.List;

public class GiveDisplayRule extends BaseDisplayRule {

    public static final GiveDisplayRule DETAILS = new GiveDisplayRule("give_details");
    public static final GiveDisplayRule SEARCH = new GiveDisplayRule("give_search");
    public static final GiveDisplayRule DONATE = new GiveDisplayRule("give_donate");

    public GiveDisplayRule(String displayRule) {
        super(displayRule);
    }

    /**
     * True only when TRANSPARENT_HEADER is present and none of LONG_DISCLOSURE, DETAILS or DONATE
     * is. For example, [TRANSPARENT_HEADER, SEARCH] gives true and [TRANSPARENT_HEADER, DONATE]
     * gives false.
     */
    public static boolean transparentHeader(List displayRules) {
        return !isRulePresent(LONG_DISCLOSURE, displayRules)
                && !isRulePresent(DETAILS, displayRules)
                && !isRulePresent(DONATE, displayRules)
                && isRulePresent(TRANSPARENT_HEADER, displayRules);
    }

    /**
     * Custom input is shown exactly when the donate rule is present.
     */
    public static boolean displayCustomInput(List displayRules) {
        return isRulePresent(DONATE, displayRules);
    }
}
