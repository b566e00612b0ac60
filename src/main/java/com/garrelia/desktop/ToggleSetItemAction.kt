/*
 * Click callback that gives onChange a new set, with the item removed if it was selected and added
 * otherwise.
 */
package com.garrelia.desktop

internal class ToggleSetItemAction(
    private val onChange: (Set<String>) -> Unit,
    private val wasSelected: Boolean,
    private val current: Set<String>,
    private val item: String,
) : () -> Unit {
    override fun invoke() {
        onChange(if (wasSelected) current - item else current + item)
    }
}
