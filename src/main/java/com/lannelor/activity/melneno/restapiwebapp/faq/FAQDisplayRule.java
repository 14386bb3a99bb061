/*
 * Display rule type for the FAQ web app; CONTACT_US is the rule checked to show the contact-us
 * toolbar tool.
 */
package com.lannelor.activity.melneno.restapiwebapp.faq;

import com.lannelor.shared.web.BaseDisplayRule;

public class FAQDisplayRule extends BaseDisplayRule
{
    public static final FAQDisplayRule CONTACT_US = new FAQDisplayRule("show_contact_us");

    public FAQDisplayRule(String rule)
    {
        super(rule);
    }
}
