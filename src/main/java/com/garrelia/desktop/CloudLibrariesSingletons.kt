package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

/** Shared label composables for the cloud libraries screens. */
object CloudLibrariesSingletons {
    /**
     * This one has no RowScope receiver, so it fits plain slots such as a text field label.
     */
    val redirectAddressLabel: @Composable () -> Unit = { Text(Localizer.translate("Redirect address")) }
    /**
     * The RowScope receiver matches Material 3 button content slots. Each val holds one lambda
     * instance, so callers pass the same reference every composition, while the text is translated
     * each time the lambda composes.
     */
    val saveKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Save Key")) }
    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Cancel")) }
    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.translate("Sign Out"), color = MaterialTheme.colorScheme.error)
    }
    val cancelKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Cancel")) }
    val changeAppKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Change the App Key…")) }
    val useReaderKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Use Calibre Reader’s Key")) }
    val useOwnAppKeyLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Use My Own App Key…")) }
    val useFolderLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Use This Folder")) }
    val cancelFolderLabel: @Composable RowScope.() -> Unit = { Text(Localizer.translate("Cancel")) }
}
