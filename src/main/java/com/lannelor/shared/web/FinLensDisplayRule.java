/*
 * Adds the opened_from_cd display rule, which the inherited helpers match by name like any other.
 */
package com.lannelor.shared.web;

public class FinLensDisplayRule extends BaseDisplayRule {

    public static final FinLensDisplayRule OPENED_FROM_CD = new FinLensDisplayRule("opened_from_cd");

    public FinLensDisplayRule(String ruleName) {
        super(ruleName);
    }
}
