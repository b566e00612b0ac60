/*
 * Holds one shared instance of each label composable for the cloud library screens, each rendering
 * text looked up through Localizer when it composes. The RowScope receivers let most of them fill
 * Row-scoped slots such as a Material3 button's content.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

/** Shared label composables for the cloud libraries screens. */
object CloudLibrariesSingletons {
    /**
     * Takes no receiver, so it fits slots that are not Row-scoped.
     */
    val redirectAddressLabel: @Composable () -> Unit = { Text(Localizer.localize("Redirect address")) }
    val saveKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save Key")) }
    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    /**
     * The error colour is read from the current theme at composition, so it follows theme changes.
     */
    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Sign Out"), color = MaterialTheme.colorScheme.error)
    }
    /**
     * Uses the same "Cancel" lookup key as cancelDialogLabel and cancelFolderLabel.
     */
    val cancelKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    /**
     * The ellipsis character is part of the lookup key.
     */
    val changeAppKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change the App Key…")) }
    /**
     * The curly apostrophe is part of the lookup key.
     */
    val useReaderKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Use Calibre Reader’s Key")) }
    val useOwnAppKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Use My Own App Key…")) }
    val useFolderLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Use This Folder")) }
    val cancelFolderLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
}
