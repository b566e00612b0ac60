/*
 * Result of one sync: its outcome, books newly added, and the store's size afterwards.
 */
package com.garrelia.core.sync

data class CatalogSyncReport(val outcome: Outcome, val added: Int, val total: Int) {
    enum class Outcome { upToDate, updated, reloaded }
}
