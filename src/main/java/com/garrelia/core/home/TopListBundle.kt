/*
 * Carries fetched top lists alongside a per-source map of LookupOutcome failures.
 */
package com.garrelia.core.home

class TopListBundle(
    val lists: List<TopList>,
    val failures: Map<TopListSource, LookupOutcome>,
)
