/*
 * Builds the user-facing texts for filling in a form by passing English source strings, some with
 * a title placeholder, to Localizer.localize. It also decides whether a file opens in the PDF
 * editor and maps shortcut actions to form actions. The object holds no state, so its functions
 * can be called in any order.
 */
package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.ShortcutAction

/**
 * The texts around filling in a form.
 */
object ReaderFormText {

    /**
     * True only if the extension equals "pdf" in any case, there are no changes and the file is
     * not read-only; a null extension gives false. Because && short-circuits, isEditorAvailable
     * runs only once the other checks pass.
     */
    fun shouldOpenInPdfEditor(
        extension: String?,
        hasChanges: Boolean,
        isReadOnly: Boolean,
        isEditorAvailable: () -> Boolean,
    ): Boolean =
        extension.equals("pdf", ignoreCase = true) &&
            !hasChanges &&
            !isReadOnly &&
            isEditorAvailable()

    /**
     * The message shown while a form is being opened.
     *
     * The ellipsis is the typographic U+2026, not three full stops.
     */
    fun openingFormMessage(): String = Localizer.localize("Opening the form…")

    /** The title for the filled-in form. */
    fun filledInTitle(title: String): String =
        Localizer.localize(
            "%1\$@ (Filled In)",
            title,
        )

    fun cannotOpenMessage(): String = Localizer.localize("Cannot open this form")

    /**
     * The curly quotes and the second sentence are joined into one string before localizing, so
     * the whole sentence is a single key, with title filling the %1$@ placeholder.
     */
    fun libraryCopyNotice(title: String): String =
        Localizer.localize(
            "“%1\$@”" +
                " is in the library on this device. The form opened here is as it was.",
            title,
        )

    enum class FormAction { typed, letGo, reader, close, closeBoth }

    /** Maps a shortcut [action] to the matching [FormAction]. */
    fun resolveAction(action: ShortcutAction): FormAction =
        when (action) {
            // Only closeBook and closeBoth get their own results; every other shortcut yields
            // typed.
            ShortcutAction.closeBook -> FormAction.letGo
            ShortcutAction.closeBoth -> FormAction.reader
            else -> FormAction.typed
        }

    fun saveFormLabel(): String = Localizer.localize("Save Form")

    fun shareFormLabel(): String = Localizer.localize("Share Form")

    fun saveLabel(): String = Localizer.localize("Save")

    fun saveAsCopyLabel(): String = Localizer.localize("Save as a Copy")

    fun exportToFolderLabel(): String = Localizer.localize("Export to a Folder…")

    fun dontSaveLabel(): String = Localizer.localize("Don't Save")

    fun savedAsCopyMessage(): String = Localizer.localize("Saved as a Copy")

    fun saveFailedMessage(): String = Localizer.localize("Could not save the form")

    fun saveChangesPrompt(): String = Localizer.localize("Save the changes to this form?")

    /**
     * Why the form offers two ways to save.
     */
    fun saveExplanation(): String =
        Localizer.localize(
            "Save writes it into the file on this device, " +
                "in the form's own data, as Acrobat reads it. " +
                "Save as a Copy keeps it as a book of its own in the library on this device, " +
                "and leaves this form as it was.",
        )
}
