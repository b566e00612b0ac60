/*
 * Holds shared, pre-built composable lambdas that render localized labels, and a few
 * icon-plus-label rows, for the markup text editor's controls. Because each is a val on an object,
 * the same lambda instance is reused wherever it is passed, not rebuilt on each recomposition.
 * Most wrap a single Text whose string is looked up through Localizer by its English key.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** Shared composable label and button-content lambdas used by the markup text editor. */
object MarkupTextSingletons {
    /**
     * Localizer.localize runs inside the lambda body, so the string is resolved each time the
     * lambda composes, not once when the object is initialized.
     */
    val hexText: @Composable () -> Unit = { Text(Localizer.localize("Hex")) }
    /**
     * The colour is read from MaterialTheme.colorScheme.error at composition time, so it follows
     * whichever theme encloses the caller.
     */
    val restoreStylesText: @Composable () -> Unit = {
        Text(Localizer.localize("Restore the Original Styles"), color = MaterialTheme.colorScheme.error)
    }
    val restoreStylesTextMarkup: @Composable () -> Unit = {
        Text(Localizer.localize("Restore the Original Styles"), color = MaterialTheme.colorScheme.error)
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * there directly; the plain () -> Unit lambdas fit slots that take no receiver.
     */
    val doneLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val fontText: @Composable () -> Unit = { Text(Localizer.localize("Font")) }
    val searchFontsText: @Composable () -> Unit = { Text(Localizer.localize("Search Fonts")) }
    val restoreStylesTextEdit: @Composable () -> Unit = {
        Text(Localizer.localize("Restore the Original Styles"), color = MaterialTheme.colorScheme.error)
    }
    val doneLabelRow: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    /**
     * The Unicode minus sign and the plus sign are shown as literals and skip localization.
     */
    val minusText: @Composable RowScope.() -> Unit = { Text("\u2212") }
    val plusText: @Composable RowScope.() -> Unit = { Text("+") }
    val outdentText: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Outdent")) }
    val indentText: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Indent")) }
    val doneLabelTextBoxes: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val newTextBoxesText: @Composable () -> Unit = { Text(Localizer.localize("New Text Boxes")) }
    val doneLabelNote: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val noteColourText: @Composable () -> Unit = { Text(Localizer.localize("Note Colour")) }
    val doneLabelHighlight: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val highlightText: @Composable () -> Unit = { Text(Localizer.localize("Highlight")) }
    /**
     * The icon's contentDescription is null, so accessibility services rely on the following Text
     * for the label; the 4.dp spacer separates icon and text.
     */
    val stickersIconText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.EmojiEmotions, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(Localizer.localize("Stickers"))
    }
    val filesIconText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Folder, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(Localizer.localize("Files"))
    }
    val pasteIconText: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentPaste, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(Localizer.localize("Paste"))
    }
    val doneLabelSticker: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val stickersText: @Composable () -> Unit = { Text(Localizer.localize("Stickers")) }
    /**
     * Uses the error colour from the theme, like the restore-styles labels.
     */
    val deleteStickerText: @Composable () -> Unit = {
        Text(Localizer.localize("Delete Sticker"), color = MaterialTheme.colorScheme.error)
    }
}
