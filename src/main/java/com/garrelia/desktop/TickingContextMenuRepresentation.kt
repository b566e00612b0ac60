/*
 * Wraps another context-menu representation. If the opened menu holds at least one checkable item,
 * it draws its own focusable popup at the click point, with a tick column for every row. Otherwise
 * everything goes to the wrapped representation. Escape and the popup's dismiss request both set
 * the state to Closed, and each row closes the menu before it runs its action.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.material3.Text

class TickingContextMenuRepresentation(
    private val delegate: ContextMenuRepresentation,
) : ContextMenuRepresentation {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun Representation(
        state: ContextMenuState,
        items: () -> List<ContextMenuItem>,
    ) {
        val status = state.status
        // items() runs only when status changes and is Open, so an open menu keeps the list from
        // the moment it opened. A closed status yields an empty list and so no checkable rows.
        val list = remember(status) { if (status is ContextMenuState.Status.Open) items() else emptyList() }
        val hasCheckableItems = list.any { it is CheckableContextMenuItem }
        // Example: items Copy plus a CheckableContextMenuItem named Wrap give this popup, while
        // Copy and Paste alone go to the delegate.
        if (status is ContextMenuState.Status.Open && hasCheckableItems) {
            val onDismiss: () -> Unit = remember(state) {
                { state.status = ContextMenuState.Status.Closed }
            }
            // The popup is anchored at the centre of the rectangle carried by the Open status.
            val provider = rememberPopupPositionProviderAtPosition(positionPx = status.rect.center)
            // The popup is focusable so that it receives key events; the Escape handler below
            // closes the menu and consumes that key-down.
            val properties = PopupProperties(focusable = true)
            val keyEventListener = remember(onDismiss) { EscapeKeyHandler(onDismissRequest = onDismiss) }
            Popup(
                popupPositionProvider = provider,
                onDismissRequest = onDismiss,
                properties = properties,
                onKeyEvent = keyEventListener,
            ) {
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    tonalElevation = 3.dp,
                    shadowElevation = 3.dp,
                ) {
                    Column(
                        modifier =
                            Modifier
                                .width(IntrinsicSize.Max)
                                .widthIn(min = 112.dp, max = 320.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 8.dp),
                    ) {
                        list.forEach { item ->
                            val onItemClick: () -> Unit = remember(onDismiss, item) {
                                {
                                    // The dismiss happens first, so the state is already Closed
                                    // when the item's onClick runs.
                                    onDismiss()
                                    item.onClick()
                                }
                            }
                            // Passing true reserves the tick slot in every row, even in plain
                            // ones, so all labels line up.
                            ContextMenuRow(item, true, onItemClick)
                        }
                    }
                }
            }
        } else {
            // The delegate also gets the closed state, so it sees each status change for menus
            // this class does not draw.
            delegate.Representation(state, items)
        }
    }
}

/**
 * One row of a context menu. In a menu with checkable rows ([hasCheckable]) every row keeps room
 * for the tick, which a checked row shows.
 */
@Composable
internal fun ContextMenuRow(item: ContextMenuItem, hasCheckable: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(item.label) },
        onClick = onClick,
        leadingIcon = if (!hasCheckable) null else {
            {
                // A checked row shows the tick. Unchecked and plain rows get a 24 dp spacer in the
                // same slot.
                if ((item as? CheckableContextMenuItem)?.checked == true) Icon(Icons.Filled.Check, contentDescription = null)
                else Spacer(Modifier.size(24.dp))
            }
        },
    )
}
