package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues

internal object PagedReaderLambdas {

    /**
     * Padding and modifier are both ignored, so composing either of these draws nothing.
     */
    val emptyReaderContent: @Composable (padding: PaddingBlockSpacings, modifier: Modifier) -> Unit =
        { _, _ -> }

    val emptyReaderOverlay: @Composable (padding: PaddingBlockSpacings, modifier: Modifier) -> Unit =
        { _, _ -> }
}

/** The padding a reader view's content and overlays are laid out in. */
typealias PaddingBlockSpacings = PaddingValues
