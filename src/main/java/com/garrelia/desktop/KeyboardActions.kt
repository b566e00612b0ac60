package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.Text

/**
 * Offers [actions] beside what [content] does on a click: screen readers list them, and the
 * keyboard's menu key (or Shift-F10) opens them in a menu. With no actions, [content] is shown as
 * it is.
 */
@Composable
fun actionsByKeyboard(actions: List<CustomAccessibilityAction>, content: @Composable () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        Modifier
            .semantics { if (actions.isNotEmpty()) customActions = actions }
            .onPreviewKeyEvent { event ->
                if (actions.isNotEmpty() && ContextMenuShortcut.matches(event)) {
                    menuOpen = true
                    true
                } else {
                    false
                }
            },
    ) {
        content()
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            for (action in actions) {
                DropdownMenuItem(
                    text = { Text(action.label) },
                    onClick = {
                        menuOpen = false
                        action.action()
                    },
                )
            }
        }
    }
}

/**
 * A context menu of [items] for [content]: opened with the secondary button, as usual, or from
 * the keyboard with the menu key (or Shift-F10).
 */
@Composable
fun keyedContextMenuArea(items: () -> List<ContextMenuItem>, content: @Composable () -> Unit) {
    val state = remember { ContextMenuState() }
    ContextMenuArea(items = items, state = state) {
        Box(
            Modifier.onPreviewKeyEvent { event ->
                if (ContextMenuShortcut.matches(event)) {
                    state.status = ContextMenuState.Status.Open(Rect(Offset.Zero, 0f))
                    true
                } else {
                    false
                }
            },
        ) {
            content()
        }
    }
}
