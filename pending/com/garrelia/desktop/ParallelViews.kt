package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Defaults to null, so a screen that provides no parallel state gets no Beside button at all.
 */
val LocalParallelState = compositionLocalOf<ReaderSession2?> { null }

@Composable
private fun PairMenuButton(
    pair: ReaderSession,
    pane: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    touched: () -> Unit = {},
) {
    val app = LocalAppState.current
    val reader = pair.reader
    var opened by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        // touched runs before the menu opens, on every click.
        IconButton(onClick = { touched(); opened = true }, modifier = modifier) {
            TwoBooksIcon(icon, tint)
        }
        DropdownMenu(expanded = opened, onDismissRequest = { opened = false }) {
            // The content gets the open flag and a setter, so it can close the menu itself.
            PairMenuContent(reader, pair, pane, app, opened) { opened = it }
        }
    }
}

/** Tool-bar entry to the parallel pair: the pair's menu button while paired, otherwise a menu for the current
 * book. Draws nothing without a parallel state. */
@Composable
fun BesideButton(tint: Color) {
    val parallel = LocalParallelState.current ?: return
    if (parallel.isPaired) {
        PairMenuButton(parallel.controller, parallel.title, Icons.Outlined.ViewColumn, tint)
        return
    }
    var opened by remember { mutableStateOf(false) }
    // Read once per recomposition, so the click and the menu act on the same record.
    val current = parallel.controller.findCurrentRecord()
    Box(contentAlignment = Alignment.TopStart) {
        // The click does not open the menu directly; the menu opens only if openBesideOrSelect
        // invokes the callback.
        IconButton(onClick = { openBesideOrSelect(current, parallel) { opened = true } }) { BesideIcon(tint) }
        DropdownMenu(expanded = opened, onDismissRequest = { opened = false }) {
            BesideMenuContent(current, parallel) { opened = it }
        }
    }
}
