/*
 * Named display rules that web content can request, with static helpers that test a list of rule
 * names for a rule and add a rule to such a list. The lists hold plain strings, so rules are
 * matched and stored by name, and the long-disclosure rule takes precedence in the header and
 * selector decisions.
 */
package com.lannelor.shared.web;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class BaseDisplayRule {

    public static final BaseDisplayRule LONG_DISCLOSURE = new BaseDisplayRule("long_disclosure");
    public static final BaseDisplayRule TRANSPARENT_HEADER = new BaseDisplayRule("ignore_safe_area");
    public static final BaseDisplayRule HIGHLIGHT_HEADER_ITEMS = new BaseDisplayRule("highlight_nav_item");
    public static final BaseDisplayRule HIDE_TOOLBAR = new BaseDisplayRule("hide_toolbar");

    public final String m_ruleName;

    public BaseDisplayRule(String ruleName) {
        this.m_ruleName = ruleName;
    }

    public String name() {
        return m_ruleName;
    }

    /**
     * Matches by substring, so an entry such as "long_disclosure_v2" still counts as
     * LONG_DISCLOSURE; a null list gives false.
     */
    public static final boolean isRulePresent(BaseDisplayRule bdr, List ruleList) {
        if (S.isNotNull(ruleList)) {
            for (String ruleName : (List<String>) ruleList) {
                if (ruleName.contains(bdr.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canShowAccountSelector(List ruleList) {
        return !BaseDisplayRule.isRulePresent(BaseDisplayRule.LONG_DISCLOSURE, ruleList);
    }

    public static boolean mustHidePrivacyModeToggle(List ruleList) {
        return isRulePresent(BaseDisplayRule.LONG_DISCLOSURE, ruleList);
    }

    public static boolean transparentHeader(List ruleList) {
        // Long disclosure wins: with both rules listed, the header stays opaque.
        if (isRulePresent(LONG_DISCLOSURE, ruleList)) {
            return false;
        }
        return isRulePresent(TRANSPARENT_HEADER, ruleList);
    }

    /**
     * Builds a fresh list and leaves the input untouched, appending the name only when no equal
     * entry exists; a null input yields a one-item list.
     */
    public static List addRuleToExistingSet(List existingSet, BaseDisplayRule newRule) {
        List newSet = new ArrayList();
        if (existingSet != null) {
            newSet.addAll(existingSet);
        }
        if (!newSet.contains(newRule.name())) {
            newSet.add(newRule.name());
        }
        return newSet;
    }

}
