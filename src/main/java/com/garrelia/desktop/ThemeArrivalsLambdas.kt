package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Stable composable lambdas for the font-arrivals part of the theme settings, each defined once
 * and stored in its own `val` instead of being re-made at every call site.
 */
internal object ThemeArrivalsLambdas {

    /** Empty content. */
    val placeholder: @Composable () -> Unit = {}

    /** "Cancel" button label. */
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    /** "Add the Font from Files…" label. */
    val addFontFromFiles: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Add the Font from Files\u2026")) }

    /** "Save" button label. */
    val saveButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }

    /** "Use for the Next Book" label. */
    val useForNextBook: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Use for the Next Book")) }

    /** "With the Font" label. */
    val withFont: @Composable RowScope.() -> Unit = { Text(Localizer.localize("With the Font")) }

    /** "Without the Font" label. */
    val withoutFont: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Without the Font")) }

    /** A second "Cancel" button label. */
    val dialogCancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    /** "The Font" heading. */
    val theFontText: @Composable () -> Unit = { Text(Localizer.localize("The Font")) }

    /** "OK" button label. */
    val okButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }

    /** "Could Not Take These Settings" message. */
    val couldNotSaveMessage: @Composable () -> Unit = { Text(Localizer.localize("Could Not Take These Settings")) }
}
