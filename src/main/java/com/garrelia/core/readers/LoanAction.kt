package com.garrelia.core.readers

/**
 * Actions that can appear on a loan card's context menu, each with a title
 * and whether it is destructive.
 */
enum class LoanAction(val title: String, val destructive: Boolean = false) {
    /**
     * Entries not marked destructive default to false. Only report, hide and delete are
     * destructive.
     */
    copy("Copy"),
    selectText("Select Text"),
    share("Share"),
    recall("Recall"),
    report("Report", destructive = true),
    hide("Hide", destructive = true),
    delete("Delete", destructive = true),
}
