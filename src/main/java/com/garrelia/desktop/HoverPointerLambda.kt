package com.garrelia.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Moves the focus to the item at [index] while the pointer is over it and activates it on release.
 * @param index the index of this menu item in the menu list.
 */
internal fun hoverPointerLambda(
    selection: MenuKeyNavigator,
    index: Int,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Enter, PointerEventType.Move -> selection.moveFocus(index)
            // Clears focus only if this item still holds it, so leaving never drops focus another
            // item took.
            PointerEventType.Exit -> if (selection.focusIndex == index) selection.moveFocus(null)
            PointerEventType.Release -> {
                selection.activateItem(index)
                // Consumed so later handlers do not act on the same release.
                event.changes.forEach { it.consume() }
            }
        }
    }
}

/** The menu bar's keyboard and pointer selection, as the menu's pointer handlers name it. */
typealias MenuKeyNavigator = MenuSelection
