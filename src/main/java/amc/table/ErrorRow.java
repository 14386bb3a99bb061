/*
 * Holds one failure message; the scanner logic adds one such row per message when a request fails.
 */
package amc.table;

public class ErrorRow extends NonActionableTableRow {
    public final String     m_errorText;

    public ErrorRow(String errorText) {
        m_errorText = errorText;
    }

    public String text() { return m_errorText; }
}
