/*
 * Draws row index of a name/label list as a toggle that is on when its name equals selectedName; a
 * click selects that name, then confirms.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

public class AccountListItem(
    private val items: List<Pair<String, String>>,
    private val selectedName: String,
    private val onSelect: (String) -> Unit,
    private val onConfirm: () -> Unit,
) {
    @Composable
    public fun renderItem(scope: LazyItemScope, index: Int) {
        val (name, label) = items[index]
        val selected = selectedName == name
        // Rebuilt only when a callback or the name changes.
        val onClick = remember(onSelect, name, onConfirm) {
            {
                onSelect.invoke(name)
                onConfirm.invoke()
            }
        }
        ToggleAtom(label, selected, onClick)
    }
}
