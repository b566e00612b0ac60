package com.garrelia.desktop

/** A yearly or monthly period. */
enum class PlanPeriod { year, month }
