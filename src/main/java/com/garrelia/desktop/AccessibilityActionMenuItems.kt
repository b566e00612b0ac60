/*
 * Turns one custom accessibility action into a context menu. Invoking an instance builds a list
 * with a single item, labelled with the action's label, whose click runs the action through a
 * small wrapper.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.semantics.CustomAccessibilityAction

/**
 * Supplies a context menu entry that runs the given custom accessibility action.
 */
private class AccessibilityActionMenuItems(
    private val action: CustomAccessibilityAction,
) : () -> List<ContextMenuItem> {
    private class ContextMenuInvokeAction(
        private val action: CustomAccessibilityAction,
    ) : () -> Unit {
        override fun invoke() {
            // The Boolean returned by the action is dropped, because the menu click expects Unit.
            action.action.invoke()
        }
    }

    override fun invoke(): List<ContextMenuItem> {
        val contextMenuInvokeAction = ContextMenuInvokeAction(action)
        return listOf(
            ContextMenuItem(
                label = action.label,
                onClick = contextMenuInvokeAction
            )
        )
    }
}
