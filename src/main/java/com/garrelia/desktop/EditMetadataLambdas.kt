/*
 * Holds one shared composable lambda per piece of fixed Edit Metadata content: button texts, field
 * labels, hints, icons and one empty slot. Each public field is built once, when the object is
 * first initialised, and each one forwards to a private composable function that draws the
 * content. @JvmField makes each lambda a plain static field, with no getter. Text is looked up
 * through Localizer at composition time, and colours are read from MaterialTheme at composition
 * time. Lambdas typed (RowScope) -> Unit fill button content slots. Lambdas typed () -> Unit fill
 * label, placeholder and icon slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Cached composable lambdas used by the Edit Metadata screen: button contents, labels,
 * placeholders and icons that capture nothing and so can be shared between compositions.
 */
internal object EditMetadataLambdas {

    /** "Cancel" button content. */
    @JvmField
    val cancelButtonRowLambda: @Composable (RowScope) -> Unit = { cancelButtonRowContent(it) }

    /**
     * In Kotlin the function type (RowScope) -> Unit can be used where RowScope.() -> Unit is
     * expected, so this lambda can be passed as row-scoped button content. The scope argument is
     * accepted only to match that shape and is never read.
     */
    @Composable
    private fun cancelButtonRowContent(scope: RowScope) {
        // Localizer.localize is called each time this content composes, not when the lambda is
        // created, so the text follows whatever Localizer returns at that moment.
        Text(Localizer.localize("Cancel"))
    }

    /** "Save" button content. */
    @JvmField
    val saveButtonRowLambda: @Composable (RowScope) -> Unit = { saveButtonRowContent(it) }

    /**
     * Same pattern as the Cancel content: the scope parameter is unused, and the localized string
     * is the only child.
     */
    @Composable
    private fun saveButtonRowContent(scope: RowScope) {
        Text(Localizer.localize("Save"))
    }

    /** Back navigation icon. */
    @JvmField
    val backIconLambda: @Composable () -> Unit = { backIconContent() }

    /**
     * The second argument is the icon's content description, so the localized "Back" becomes the
     * label for accessibility services. The AutoMirrored variant flips horizontally in
     * right-to-left layouts.
     */
    @Composable
    private fun backIconContent() {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, Localizer.localize("Back"))
    }

    /** "Try Again" button content. */
    @JvmField
    val tryAgainButtonLambda: @Composable (RowScope) -> Unit = { tryAgainButtonContent(it) }

    @Composable
    private fun tryAgainButtonContent(scope: RowScope) {
        Text(Localizer.localize("Try Again"))
    }

    /** "OK" button content. */
    @JvmField
    val okButtonRowLambda: @Composable (RowScope) -> Unit = { okButtonRowContent(it) }

    /**
     * Renders the same localized "OK" as okDialogButtonContent, but it sits behind a separate
     * field. Callers can therefore hand out either lambda without the two sharing an instance.
     */
    @Composable
    private fun okButtonRowContent(scope: RowScope) {
        Text(Localizer.localize("OK"))
    }

    /** "Could not save" text. */
    @JvmField
    val couldNotSaveTextLambda: @Composable () -> Unit = { couldNotSaveTextContent() }

    /**
     * Takes no RowScope, because this text fills a plain () -> Unit slot rather than button
     * content.
     */
    @Composable
    private fun couldNotSaveTextContent() {
        Text(Localizer.localize("Could not save"))
    }

    /** "OK" dialog button content. */
    @JvmField
    val okDialogButtonLambda: @Composable (RowScope) -> Unit = { okDialogButtonContent(it) }

    @Composable
    private fun okDialogButtonContent(scope: RowScope) {
        Text(Localizer.localize("OK"))
    }

    /** "Saved, with a warning" text. */
    @JvmField
    val savedWithWarningTextLambda: @Composable () -> Unit = { savedWithWarningTextContent() }

    @Composable
    private fun savedWithWarningTextContent() {
        Text(Localizer.localize("Saved, with a warning"))
    }

    /** Empty content. */
    @JvmField
    val emptyPlaceholderLambda: @Composable () -> Unit = { emptyPlaceholderContent() }

    /**
     * Emits nothing, so a slot that requires a composable argument can be filled and still draw no
     * content.
     */
    @Composable
    private fun emptyPlaceholderContent() {}

    /** "Choose a File" button content. */
    @JvmField
    val chooseFileButtonLambda: @Composable (RowScope) -> Unit = { chooseFileButtonContent(it) }

    @Composable
    private fun chooseFileButtonContent(scope: RowScope) {
        Text(Localizer.localize("Choose a File"))
    }

    /** "Keep Current Cover" button content, in the error colour. */
    @JvmField
    val keepCurrentCoverButtonLambda: @Composable (RowScope) -> Unit = { keepCurrentCoverButtonContent(it) }

    /**
     * The colour comes from MaterialTheme.colorScheme.error at composition. It therefore follows
     * the theme that encloses the place where the button is shown.
     */
    @Composable
    private fun keepCurrentCoverButtonContent(scope: RowScope) {
        Text(Localizer.localize("Keep Current Cover"), color = MaterialTheme.colorScheme.error)
    }

    /** "Description" label. */
    @JvmField
    val descriptionLabelLambda: @Composable () -> Unit = { descriptionLabelContent() }

    @Composable
    private fun descriptionLabelContent() {
        Text(Localizer.localize("Description"))
    }

    /** Identifier type hint. */
    @JvmField
    val typeHintTextLambda: @Composable () -> Unit = { typeHintTextContent() }

    /**
     * The lookup key must match exactly, including the parenthesised examples and the single
     * ellipsis character. Any change to the key string changes what Localizer is asked for.
     */
    @Composable
    private fun typeHintTextContent() {
        Text(Localizer.localize("Type (isbn, google…)"))
    }

    /** "Value" label. */
    @JvmField
    val valueLabelLambda: @Composable () -> Unit = { valueLabelContent() }

    @Composable
    private fun valueLabelContent() {
        Text(Localizer.localize("Value"))
    }

    /** Delete icon. */
    @JvmField
    val deleteIconLambda: @Composable () -> Unit = { deleteIconContent() }

    /**
     * The localized "Delete" is given as the content description, so the icon has a spoken label
     * even without visible text.
     */
    @Composable
    private fun deleteIconContent() {
        Icon(Icons.Outlined.Delete, Localizer.localize("Delete"))
    }

    /** "Add a tag" text. */
    @JvmField
    val addTagTextLambda: @Composable () -> Unit = { addTagTextContent() }

    @Composable
    private fun addTagTextContent() {
        Text(Localizer.localize("Add a tag"))
    }

    /** "Add" button content. */
    @JvmField
    val addButtonRowLambda: @Composable (RowScope) -> Unit = { addButtonRowContent(it) }

    @Composable
    private fun addButtonRowContent(scope: RowScope) {
        Text(Localizer.localize("Add"))
    }

    /** "Delete Format…" text. */
    @JvmField
    val deleteFormatTextLambda: @Composable () -> Unit = { deleteFormatTextContent() }

    /**
     * The key ends with the single ellipsis character "…", not three dots, and localization is
     * looked up with that exact string.
     */
    @Composable
    private fun deleteFormatTextContent() {
        Text(Localizer.localize("Delete Format…"))
    }

    /** "Delete" button content, in the error colour. */
    @JvmField
    val deleteButtonRowLambda: @Composable (RowScope) -> Unit = { deleteButtonRowContent(it) }

    /**
     * Uses the theme's error colour, like the Keep Current Cover content, so this destructive
     * action stands out from Cancel.
     */
    @Composable
    private fun deleteButtonRowContent(scope: RowScope) {
        Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error)
    }

    /** "Cancel" dialog button content. */
    @JvmField
    val cancelDialogButtonLambda: @Composable (RowScope) -> Unit = { cancelDialogButtonContent(it) }

    @Composable
    private fun cancelDialogButtonContent(scope: RowScope) {
        Text(Localizer.localize("Cancel"))
    }

    /** Search button content (icon and label). */
    @JvmField
    val searchRowLambda: @Composable (RowScope) -> Unit = { searchRowContent(it) }

    /**
     * The icon has no content description because the Text beside it already names the action.
     * Adding one would make the label repeat. The enclosing row lays out the 18 dp icon, the 6 dp
     * spacer and the text from left to right in that order.
     */
    @Composable
    private fun searchRowContent(scope: RowScope) {
        Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Search"))
    }

    /** "Nothing found" text, in the muted colour. */
    @JvmField
    val nothingFoundTextLambda: @Composable () -> Unit = { nothingFoundTextContent() }

    @Composable
    private fun nothingFoundTextContent() {
        // The whole sentence is a single lookup key, so the text must match it exactly to be
        // found. onSurfaceVariant gives this message the muted tone.
        Text(
            Localizer.localize("Nothing found. Try fewer words, only the title, the ISBN, or more catalogues under Options."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /** "Any" text. */
    @JvmField
    val anyTextLambda: @Composable () -> Unit = { anyTextContent() }

    @Composable
    private fun anyTextContent() {
        Text(Localizer.localize("Any"))
    }

    /** "Google Books API Key" label. */
    @JvmField
    val googleApiKeyLabelLambda: @Composable () -> Unit = { googleApiKeyLabelContent() }

    @Composable
    private fun googleApiKeyLabelContent() {
        Text(Localizer.localize("Google Books API Key"))
    }

    /** "Paste your key" hint. */
    @JvmField
    val pasteKeyHintLambda: @Composable () -> Unit = { pasteKeyHintContent() }

    @Composable
    private fun pasteKeyHintContent() {
        Text(Localizer.localize("Paste your key"))
    }

    /** Back navigation icon. */
    @JvmField
    val backNavIconLambda: @Composable () -> Unit = { backNavIconContent() }

    /**
     * Draws the same icon with the same description as backIconContent, through its own field.
     */
    @Composable
    private fun backNavIconContent() {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, Localizer.localize("Back"))
    }

    /** "Apply" button content. */
    @JvmField
    val applyButtonRowLambda: @Composable (RowScope) -> Unit = { applyButtonRowContent(it) }

    @Composable
    private fun applyButtonRowContent(scope: RowScope) {
        Text(Localizer.localize("Apply"))
    }

    /** "Cover Only" button content. */
    @JvmField
    val coverOnlyButtonLambda: @Composable (RowScope) -> Unit = { coverOnlyButtonContent(it) }

    /**
     * Like the other button contents, this shows only the localized text and ignores the row scope
     * it is given.
     */
    @Composable
    private fun coverOnlyButtonContent(scope: RowScope) {
        Text(Localizer.localize("Cover Only"))
    }
}
