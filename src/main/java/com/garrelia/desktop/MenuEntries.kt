package com.garrelia.desktop

// Menu items as (label, action) pairs, plus the composable content of the button that opens them.
class MenuEntries(
    val menuItems: List<Pair<String, () -> Unit>>,
    val buttonContent: @androidx.compose.runtime.Composable () -> Unit,
)
