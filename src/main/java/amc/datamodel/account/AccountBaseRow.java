/*
 * One non-actionable account table row: a row label, its value and its annotate data, all fixed at
 * construction. AccountDataLogic builds these from reply messages, and builds one with null
 * annotate data for its empty-response placeholder.
 */
package amc.datamodel.account;

import account.AccountAnnotateData;

import amc.table.NonActionableTableRow;

public class AccountBaseRow extends NonActionableTableRow {
    public final String m_rowName;
    public final String m_value;
    public final AccountAnnotateData m_annotateFieldHolder;

    public AccountBaseRow(String rowName, String value, AccountAnnotateData annotateFieldHolder) {
        m_annotateFieldHolder = annotateFieldHolder;
        m_rowName = rowName;
        m_value = value;
    }

    public AccountAnnotateData annotateFieldData() {
        return m_annotateFieldHolder;
    }

    public String rowName() {
        return m_rowName;
    }

    public String value() {
        return m_value;
    }
}
