/*
 * Renders one row of a multi-select list. Each row shows its label and, when selected, a check
 * icon. A click passes the toggled set to the callback. The row's selection state is merged into
 * one accessibility node, so the label and the state are read together.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text

private class SelectableItemRow(
    private val items: List<String>,
    private val selected: Set<String>,
    private val onToggle: (Set<String>) -> Unit,
    private val label: (String) -> String,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // Selection is decided by set membership, so duplicate strings in items show and
            // toggle together.
            val isSelected = item in selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = ToggleSetItemAction(onToggle, isSelected, selected, item))
                    .padding(horizontal = 8.dp, vertical = 9.dp)
                    .semantics(mergeDescendants = true, properties = SelectedSemanticsSetter(isSelected)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 makes the label take the remaining width, which pushes the check icon
                // to the row's end.
                Text(label(item), Modifier.weight(1f))
                if (isSelected) {
                    Icon(Icons.Outlined.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
}
