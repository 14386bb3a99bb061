/*
 * Immutable display snapshot of account totals, replaced as a whole through copy on every update.
 */
package com.lannelor.impact.account

import account.AccountAnnotateData

data class ImpactAccountMetricsViewState(val netLiqValue: String, val netLiqAnnotateData: AccountAnnotateData?, val dailyPnlValue: String, val dailyPnlPercentValue: String, val unrealizedPnlValue: String, val unrealizedPnlPercent: String)
