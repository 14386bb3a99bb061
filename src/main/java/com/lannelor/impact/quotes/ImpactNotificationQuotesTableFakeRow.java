package com.lannelor.impact.quotes;

import com.lannelor.shared.activity.quotes.QuotesTableFakeRow;

/**
 * Special row for rendering non-actionable QUOTE fake item with informational notification shown to user
 */
public final class ImpactNotificationQuotesTableFakeRow extends QuotesTableFakeRow {
}
