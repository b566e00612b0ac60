/*
 * Semantics block that marks a node as selected or not, so accessibility services can report the
 * row's selection state.
 */
package com.garrelia.desktop

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

internal class SelectedSemanticsSetter(

    private val selected: Boolean,

    ) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(properties: SemanticsPropertyReceiver) {

        properties.selected = selected

    }

}
