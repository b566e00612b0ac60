/*
 * Holds, as fields of one object, the composable content that the fonts page passes to list items,
 * button rows and other slots. Each field is a lambda that forwards to one private composable
 * below. Most of those bodies render one localized string through Localizer.localize or one
 * Material icon, taking style and colors from MaterialTheme. Because the lambdas live in an
 * object, each is created once, and callers get the same instance on every recomposition. Each
 * lambda's receiver type (LazyItemScope, RowScope or none) must match the slot it fills, though no
 * body uses its receiver.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Composable lambdas used by the fonts page (FontsPage.kt), kept as singletons
 * so they are not recreated on recomposition.
 */
internal object FontsPageComposables {

    // ----- LazyListScope items (LazyItemScope) -----

    val fontsIntroLambda: @Composable LazyItemScope.() -> Unit = { introItem() }

    /**
     * Forwards to importedText, which hands its localized heading to FontName instead of Text.
     */
    val importedTextLambda: @Composable LazyItemScope.() -> Unit = { importedText() }

    val noneYetTextLambda: @Composable LazyItemScope.() -> Unit = { noneYetText() }

    /**
     * The field is named keptInCalibreText but forwards to keptInApp, which shows its line through
     * FontStatus.
     */
    val keptInCalibreTextLambda: @Composable LazyItemScope.() -> Unit = { keptInApp() }

    /**
     * Forwards to androidItem, whose only content is SectionDivider.
     */
    val dividerItemLambda: @Composable LazyItemScope.() -> Unit = { androidItem() }

    val installedHeaderLambda: @Composable LazyItemScope.() -> Unit = { deviceText() }

    /**
     * Forwards to footerSpacer's body, footer, which draws FontsScreenHeader.
     */
    val footerSpacerLambda: @Composable LazyItemScope.() -> Unit = { footer() }

    // ----- RowScope lambdas -----

    val readAgainLabelLambda: @Composable RowScope.() -> Unit = { readAgainLabel() }

    val importFilesLabelLambda: @Composable RowScope.() -> Unit = { importFilesLabel() }

    val getGoogleFontsLabelLambda: @Composable RowScope.() -> Unit = { getGoogleFontsLabel() }

    /**
     * The text ends in an ellipsis, unlike installFamilyForEveryAppLabelLambda and
     * installForEveryAppTitleLambda, whose text is otherwise the same.
     */
    val installForEveryAppLabelLambda: @Composable RowScope.() -> Unit = { installForEveryAppLabel() }

    // ----- Leaf composables (@Composable) -----

    val fontsNoteLambda: @Composable () -> Unit = { fontsNote() }

    /**
     * An icon-only leaf that gets its accessible label from the localized content description.
     */
    val removeIconLambda: @Composable () -> Unit = { removeIcon() }

    // ----- Further labels and icons -----

    val getLabelLambda: @Composable RowScope.() -> Unit = { getLabel() }

    /**
     * Renders the same text as doneButtonLabelLambda but is a separate instance, so the two can
     * change independently.
     */
    val doneLabelLambda: @Composable RowScope.() -> Unit = { doneLabel() }

    val easierFontLabelLambda: @Composable () -> Unit = { easierFontLabel() }

    val deleteFontLabelLambda: @Composable RowScope.() -> Unit = { deleteFontLabel() }

    /**
     * Renders the same text as cancelButtonLabelLambda, and the same applies to it.
     */
    val cancelLabelLambda: @Composable RowScope.() -> Unit = { cancelLabel() }

    val cancelButtonLabelLambda: @Composable RowScope.() -> Unit = { cancelButtonLabel() }

    val fontsInArchiveLabelLambda: @Composable () -> Unit = { fontsInArchiveLabel() }

    val doneButtonLabelLambda: @Composable RowScope.() -> Unit = { doneButtonLabel() }

    val installForEveryAppTitleLambda: @Composable () -> Unit = { installForEveryAppTitle() }

    val supportLabelLambda: @Composable RowScope.() -> Unit = { supportLabel() }

    val installFamilyForEveryAppLabelLambda: @Composable RowScope.() -> Unit = { installFamilyForEveryAppLabel() }

    val removeFromEveryAppLabelLambda: @Composable RowScope.() -> Unit = { removeFromEveryAppLabel() }

    val searchGoogleFontsLabelLambda: @Composable () -> Unit = { searchGoogleFontsLabel() }

    /**
     * The only icon here without a content description, and the only one with a fixed size.
     */
    val checkIconLambda: @Composable () -> Unit = { checkIcon() }

    val tryAgainLabelLambda: @Composable RowScope.() -> Unit = { tryAgainLabel() }

    val importLabelLambda: @Composable RowScope.() -> Unit = { importLabel() }

    // ----- @Composable body functions -----

    @Composable
    private fun LazyItemScope.introItem() {
        // bodyMedium on onSurfaceVariant gives secondary-looking text, and noneYetText uses the
        // same pair.
        Text(
            Localizer.localize("Read with fonts of your own: those installed on this computer, and font files you import into Calibre Reader."),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @Composable
    private fun RowScope.readAgainLabel() {
        // The wording is a literal key for Localizer.localize, so any change to it also changes
        // the lookup.
        Text(Localizer.localize("Read with the Book's or the App's Fonts Again"))
    }

    @Composable
    private fun LazyItemScope.importedText() {
        FontName(Localizer.localize("Imported into Calibre Reader"))
    }

    @Composable
    private fun LazyItemScope.noneYetText() {
        // Uses the same style and color as introItem, so the two blocks of explanatory text look
        // alike.
        Text(
            Localizer.localize("None yet. Import font files, or ZIP archives of them, as below."),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @Composable
    private fun RowScope.importFilesLabel() {
        Text(Localizer.localize("Import Font Files or ZIP Archives\u2026"))
    }

    @Composable
    private fun RowScope.getGoogleFontsLabel() {
        Text(Localizer.localize("Get Fonts from Google Fonts\u2026"))
    }

    @Composable
    private fun RowScope.installForEveryAppLabel() {
        Text(Localizer.localize("Install for Every App\u2026"))
    }

    @Composable
    private fun fontsNote() {
        // The only leaf text here with neither a receiver nor an explicit style.
        Text(Localizer.localize("Books and themes that read in it are read in their other font."))
    }

    @Composable
    private fun LazyItemScope.keptInApp() {
        FontStatus(Localizer.localize("Kept in Calibre Reader only, unless installed for every app."))
    }

    @Composable
    private fun LazyItemScope.androidItem() {
        SectionDivider()
    }

    @Composable
    private fun LazyItemScope.deviceText() {
        FontName(Localizer.localize("Installed on This Device"))
    }

    @Composable
    private fun LazyItemScope.footer() {
        FontsScreenHeader()
    }

    @Composable
    private fun removeIcon() {
        // The error tint matches deleteFontLabel and removeFromEveryAppLabel, the other red
        // elements on this page.
        Icon(Icons.Outlined.Delete, Localizer.localize("Remove"), tint = MaterialTheme.colorScheme.error)
    }

    @Composable
    private fun RowScope.getLabel() {
        Text(Localizer.localize("Get"))
    }

    @Composable
    private fun RowScope.doneLabel() {
        Text(Localizer.localize("Done"))
    }

    @Composable
    private fun easierFontLabel() {
        Text(Localizer.localize("Easier Font"))
    }

    @Composable
    private fun RowScope.cancelLabel() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun RowScope.deleteFontLabel() {
        // Only this label and removeFromEveryAppLabel set a text color, in each case the theme's
        // error color.
        Text(Localizer.localize("Delete Font"), color = MaterialTheme.colorScheme.error)
    }

    @Composable
    private fun RowScope.cancelButtonLabel() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun fontsInArchiveLabel() {
        Text(Localizer.localize("Fonts in the Archive"))
    }

    @Composable
    private fun RowScope.doneButtonLabel() {
        Text(Localizer.localize("Done"))
    }

    @Composable
    private fun installForEveryAppTitle() {
        Text(Localizer.localize("Install for Every App"))
    }

    @Composable
    private fun RowScope.supportLabel() {
        Text(Localizer.localize("Support Calibre Reader"))
    }

    @Composable
    private fun RowScope.installFamilyForEveryAppLabel() {
        // The same text as installForEveryAppTitle but with a RowScope receiver, so it can fill a
        // button row.
        Text(Localizer.localize("Install for Every App"))
    }

    @Composable
    private fun RowScope.removeFromEveryAppLabel() {
        Text(Localizer.localize("Remove from Every App"), color = MaterialTheme.colorScheme.error)
    }

    @Composable
    private fun searchGoogleFontsLabel() {
        Text(Localizer.localize("Search Google Fonts"))
    }

    @Composable
    private fun RowScope.tryAgainLabel() {
        Text(Localizer.localize("Try Again"))
    }

    @Composable
    private fun RowScope.importLabel() {
        Text(Localizer.localize("Import"))
    }

    @Composable
    private fun checkIcon() {
        // A null content description marks the icon as decorative for accessibility, and
        // Modifier.size fixes it at 18 by 18 dp.
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }
}
