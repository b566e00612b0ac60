/*
 * A semantics block that gives an element the localized Pinned content description, for
 * accessibility services reading it.
 */
package com.garrelia.desktop

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.garrelia.core.localization.Localizer

internal val PinnedContentDescription: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = Localizer.localize("Pinned")
}
