package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object PagedReaderLambdas {

    /**
     * Padding and modifier are both ignored, so composing either of these draws nothing.
     */
    val emptyReaderContent: @Composable (padding: PaddingBlockSpacings, modifier: Modifier) -> Unit =
        { _, _ -> }

    val emptyReaderOverlay: @Composable (padding: PaddingBlockSpacings, modifier: Modifier) -> Unit =
        { _, _ -> }
}
