/*
 * Hands the MonthlyPlan fixed at construction to support.purchasePlan whenever the job runs, and
 * does not use the result.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MonthlyPlan
import kotlinx.coroutines.CoroutineScope

internal class PlanSaveJob(private val support: DesktopSupport, private val plan: MonthlyPlan) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        support.purchasePlan(plan)
    }
}
