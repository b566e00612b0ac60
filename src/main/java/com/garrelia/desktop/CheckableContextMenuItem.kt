/*
 * A context menu item that also carries a checked flag.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem

class CheckableContextMenuItem(
    label: String,
    val checked: Boolean,
    onClick: () -> Unit
) : ContextMenuItem(label, onClick)
