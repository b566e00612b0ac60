/*
 * Provides the desktop dialogs for editing a reading note or highlight and the link it may carry.
 * NoteEditorDialog holds the edited text, location, look, passage and link in Compose state keyed
 * by the note's id. It writes them back only through its local save, which either updates the
 * existing note or adds a new one through the app state from LocalAppState. Its link row opens
 * LinkEditorDialog, whose done callback changes only the editor's pending link, so the note is not
 * written until Save, Ctrl/Cmd+Enter or Choose While Reading runs save. NoteStylePanel, with
 * StyleChoices and OwnLooks, edits the pending NoteStyle through a change callback, while OwnLooks
 * writes colour slots and favourites straight to the note preferences.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import com.garrelia.core.model.RgbColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as stringResource
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.author
import com.garrelia.core.model.link
import com.garrelia.core.model.toNoteAppearance
import com.garrelia.core.model.withLink
import com.garrelia.core.model.withAppearance
import com.garrelia.core.model.withRange
import com.garrelia.core.notes.LinkPlaces
import com.garrelia.core.notes.PassageContext
import com.garrelia.core.notes.PassageMatcher
import androidx.compose.material3.Text as AppText
import androidx.compose.material3.Text as HintText
import androidx.compose.material3.Text as SectionLabel
import com.garrelia.core.model.PaperStyle
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.MarkStyle
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi

/**
 * The note and highlight editor. With [note] `null` it makes a new note.
 */
@Composable
fun NoteEditorDialog(
    bookId: String,
    format: BookFormat,
    /** The note being edited, or `null` to make a new one. */
    note: ReadingNote?,
    dismiss: () -> Unit,
    /** Shows the note in the book. */
    onShow: ((ReadingNote) -> Unit)? = null,
    /** The text of the book near a note's passage, so the passage's words can be corrected. */
    passageContext: ((ReadingNote) -> PassageContext?)? = null,
    /** Where the note's link can lead. */
    linkPlaces: ((ReadingNote) -> LinkPlaces?)? = null,
    /** Called with the saved note when a link's place is to be chosen while reading. */
    chooseWhileReading: ((ReadingNote) -> Unit)? = null,
) {
    // The app state supplies the note preferences and the add, update and delete calls; save and
    // the delete button both go through it.
    val app = LocalAppState.current

    // Every field that mirrors the note is remembered under note?.id. Passing a different note
    // resets them to its values, while recompositions for the same note keep the user's edits. For
    // a new note the id is null and the fields start empty.
    var text by remember(note?.id) { mutableStateOf(note?.text ?: "") }
    var location by remember(note?.id) { mutableStateOf(note?.locationLabel ?: "") }
    var style by remember(note?.id) {
        // A new note starts from the look last stored in the preferences; an existing note starts
        // from its own appearance.
        mutableStateOf(note?.toNoteAppearance() ?: app.notePreferences.noteStyle)
    }
    var quote by remember(note?.id) { mutableStateOf(note?.quote ?: "") }
    var link by remember(note?.id) { mutableStateOf(note?.link) }
    // Not keyed on the note: it only says whether the link editor is open, and that dialog's
    // dismiss clears it.
    var linking by remember { mutableStateOf(false) }

    // The book's text around the passage; a PDF or a note without a locator has none.
    val passage =
        remember(note?.id) {
            // passageContext is called once per note id, not on every recomposition. With no
            // provider passed, the passage stays null and the passage is shown read-only.
            note
                ?.takeIf { it.format != BookFormat.pdf && it.locator != null }
                ?.let { passageContext?.invoke(it) }
        }
    val originalQuote = note?.quote
    // Recomputed on every recomposition from the current quote, so it follows each edit. save
    // applies a new range only when this is non-null, and the preview and hints read it too.
    val match = PassageMatcher.findInContext(quote, originalQuote, passage, note?.rangeStart, note?.rangeEnd)

    // A highlight may be saved with nothing said; a note needs some text or a location.
    val canSave = note?.hasValidRange() == true || text.isNotBlank() || location.isNotBlank()
    val heading =
        when {
            // The order matters: the null case comes first, so hasValidRange is only asked of a
            // saved note.
            note == null -> stringResource("New Note")
            note.hasValidRange() -> stringResource("Highlight")
            else -> stringResource("Edit Note")
        }

    // Builds and stores the note from the current state and returns it, so Choose While Reading
    // can pass the stored copy on. A blank location is trimmed to null rather than saved as
    // spaces.
    fun save(): ReadingNote {
        val trimmedLocation = location.trim().ifEmpty { null }
        if (note != null) {
            // The pending link and the edited text and location replace the note's own. The quote
            // field is not copied itself; only a found match changes the marked range.
            var updated = note.withLink(link).copy(locationLabel = trimmedLocation, text = text)
            match?.let {
                // The range is rebuilt in the note's chapter, or an empty path when it has none,
                // from the match's start, end and words.
                updated =
                    updated
                        .withRange(note.chapterPath.orEmpty(), it.start, it.end, it.text)
            }
            // The look is reapplied, and stored as the default for new notes, only when it differs
            // from the note's current appearance. Saving with an unchanged look therefore leaves
            // the preferences alone.
            if (style != note.toNoteAppearance()) {
                updated = updated.withAppearance(style)
                app.updateNotePreferences { it.withNoteStyle(style) }
            }
            // The update time is stamped last so it covers every change above.
            val saved = updated.copy(updatedAt = System.currentTimeMillis())
            app.updateNote(saved)
            return saved
        }
        // A new note gets the book and format the editor was opened for, with the pending look
        // applied. Its quote, range and link are not set here, and the editor shows those sections
        // only for saved notes.
        val created =
            ReadingNote(
                bookId = bookId,
                format = format,
                locationLabel = trimmedLocation,
                text = text,
                color = style.highlightColor,
            ).withAppearance(style)
        app.addNote(created)
        return created
    }

    // Shared by the Save button and the Ctrl/Cmd+Enter shortcut. It closes the dialog only after a
    // save, so a note that cannot be saved keeps the dialog open.
    fun commit() {
        if (canSave) {
            save()
            dismiss()
        }
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = { commit() }, enabled = canSave) {
                AppText(stringResource("Save"))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { AppText(stringResource("Cancel")) }
        },
        title = { AppText(heading) },
        text = {
            Column(
                modifier =
                    Modifier.width(540.dp)
                        .heightIn(max = 640.dp)
                        .verticalScroll(rememberScrollState())
                        // Ctrl+Enter (Cmd+Enter) saves; a plain Enter stays a line-break.
                        .onPreviewKeyEvent { event ->
                            if (
                                event.type == KeyEventType.KeyDown &&
                                    event.key == Key.Enter &&
                                    (event.isCtrlPressed || event.isMetaPressed)
                            ) {
                                // Returning true consumes the key press, so the focused text field
                                // does not also insert a line break.
                                commit()
                                true
                            } else {
                                false
                            }
                        },
            ) {
                // The passage section appears only for a note with a stored quote, so a new note
                // or a plain note skips it.
                if (!originalQuote.isNullOrEmpty()) {
                    SectionLabel(stringResource("Passage"))
                    if (passage != null) {
                        // Each keystroke goes through resolveEdit together with the previous
                        // quote. The field then shows whatever that returns rather than the raw
                        // input.
                        OutlinedTextField(
                            quote,
                            { quote = PassageMatcher.resolveEdit(quote, it) },
                            modifier =
                                Modifier.fillMaxWidth().semantics {
                                    contentDescription = stringResource("Passage")
                                },
                            textStyle = MaterialTheme.typography.bodyLarge.copy(fontStyle = FontStyle.Italic),
                        )
                        // Reset restores the stored quote; it is offered only once the passage has
                        // been edited.
                        if (quote != originalQuote) {
                            TextButton(onClick = { quote = originalQuote }) {
                                AppText(stringResource("Reset"))
                            }
                        }
                    } else {
                        // Without book text around it the passage cannot be edited, so it is shown
                        // read-only and cut to eight lines.
                        AppText(
                            originalQuote,
                            fontStyle = FontStyle.Italic,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 8,
                        )
                    }
                    // Show in Book is offered only when the caller supplied onShow.
                    if (note != null && onShow != null) {
                        TextButton(onClick = { onShow(note) }) { AppText(stringResource("Show in Book")) }
                    }
                    if (passage == null) {
                        // Reaching here means no passage text came back although the note is not a
                        // PDF and has a locator. For example, no passageContext provider was
                        // given, or it returned null.
                        if (note?.format != BookFormat.pdf && note?.locator != null) {
                            HintText(stringResource("To change the passage, open the note from its page in the book."))
                        }
                    } else if (quote == originalQuote) {
                        // The hints follow the edit: an unchanged passage, a change found in the
                        // book, or a change that is not found and so gives no new range on save.
                        HintText(
                            stringResource(
                                "Change where it starts or ends: words of the book near it are taken. What is typed inside it goes back to the book's words."
                            )
                        )
                    } else if (match != null) {
                        HintText(stringResource("Found in the book, by the passage: saved, the note marks these words."))
                    } else {
                        HintText(
                            stringResource("These words are not in the book near the passage, so it cannot be changed to them."),
                            Color(0xFFD70015),
                        )
                    }
                }

                SectionLabel(stringResource("Note"))
                OutlinedTextField(
                    text,
                    { text = it },
                    modifier =
                        Modifier.fillMaxWidth().heightIn(min = 120.dp).semantics {
                            contentDescription = stringResource("Note")
                        },
                )

                // The author line is shown only when the preference asks for it and the note has
                // an author.
                if (app.notePreferences.showsAuthors) {
                    note?.author?.let { author ->
                        HintText(stringResource("By %1\$@", author.name))
                    }
                }

                // Only a highlight or a PDF note carries a link.
                if (note != null && (note.hasValidRange() || note.format == BookFormat.pdf)) {
                    SectionLabel(stringResource("Link"))
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { linking = true }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Copied to a local val because link is a delegated state property, which
                        // Kotlin cannot smart-cast. The copy lets the branches below treat it as
                        // non-null after the null case.
                        val current = link
                        Icon(
                            when {
                                // Checked in order: no link, a place in this book, a web address,
                                // then any other address.
                                current == null -> Icons.Outlined.Link
                                current.isLocalReference() -> Icons.Outlined.Bookmark
                                current.isHttp() -> Icons.Outlined.Language
                                else -> Icons.AutoMirrored.Outlined.OpenInNew
                            },
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Tapping anywhere on the row opens the link editor. The text shows the
                        // pending link's name, which changes as soon as that editor returns,
                        // before the note is saved.
                        AppText(
                            current?.displayName ?: stringResource("Add Link\u2026"),
                            color = MaterialTheme.colorScheme.primary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    HintText(
                        stringResource(
                            "A web page, another app, or another place in this book. On the page, the link symbol after the passage opens it."
                        )
                    )
                }

                SectionLabel(stringResource("Location"))
                OutlinedTextField(
                    location,
                    { location = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { AppText(stringResource("Location")) },
                    singleLine = true,
                )

                // The preview uses the matched words while an edit is found in the book, and
                // otherwise the stored quote. NoteStylePanel falls back to a sample line when both
                // are null.
                NoteStylePanel(style, match?.text ?: originalQuote, text) { style = it }

                // Only saved notes can be removed; for a highlight this removes the highlight.
                if (note != null) {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    // Deletion goes straight to the app state and closes the editor without Save,
                    // discarding any pending edits.
                    TextButton(
                        onClick = {
                            app.deleteNote(note)
                            dismiss()
                        },
                    ) {
                        AppText(
                            if (note.hasValidRange()) stringResource("Remove Highlight") else stringResource("Delete Note"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
    )
    // The link editor opens only for a saved note, since the places lookup and Choose While
    // Reading both take one. Its done callback changes only the pending link, which is written
    // when the note is saved.
    if (linking && note != null) {
        LinkEditorDialog(
            current = link,
            places = linkPlaces?.invoke(note),
            dismiss = { linking = false },
            // The note is saved and the editor closed before the place is chosen in the book.
            chooseWhileReading =
                chooseWhileReading?.let { choose ->
                    {
                        // save runs first, so the pending edits, including the link chosen so far,
                        // are stored. The returned note is what the caller receives.
                        val saved = save()
                        dismiss()
                        choose(saved)
                    }
                },
            done = { link = it },
        )
    }
}

/**
 * The link editor: a typed address, or a place in this book chosen from [places].
 */
@Composable
fun LinkEditorDialog(
    current: MarkLink?,
    places: LinkPlaces?,
    dismiss: () -> Unit,
    chooseWhileReading: (() -> Unit)? = null,
    done: (MarkLink?) -> Unit,
) {
    // A link opens on the in-book tab only if it is a local reference and places were given.
    // Otherwise it opens as an address, so a local link with no places shows its address text.
    val startsInBook = current?.isLocalReference() == true && places != null
    // None of this state is keyed, so it is set from current once, when the dialog enters
    // composition, and then follows the user's edits.
    var inBook by remember { mutableStateOf(startsInBook) }
    var address by remember { mutableStateOf(if (startsInBook) "" else current?.getAddress() ?: "") }
    var target by remember { mutableStateOf(if (startsInBook) current else null) }
    var page by remember {
        // The page field is one-based while getPage is zero-based, so a stored page 0 shows as 1.
        // The field starts empty unless the dialog starts in the book.
        mutableStateOf(current?.getPage()?.takeIf { startsInBook }?.let { (it + 1).toString() } ?: "")
    }
    // The link the dialog would save: the typed address, or the chosen place.
    val result =
        if (!inBook) {
            // The typed text is trimmed before the check, so an address with stray spaces still
            // counts. Blank or unusable text gives null, which disables OK.
            MarkLink(address.trim()).takeIf { it.isUsable() }
        } else {
            // In the book tab only the chosen place counts. Switching tabs keeps both the typed
            // address and the chosen place, and OK saves whichever tab is shown.
            target?.takeIf { it.isUsable() }
        }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    done(result)
                    dismiss()
                },
                enabled = result != null,
            ) {
                AppText(stringResource("OK"))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { AppText(stringResource("Cancel")) }
        },
        title = { AppText(if (current == null) stringResource("Add Link") else stringResource("Link")) },
        text = {
            Column(
                modifier = Modifier.width(500.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One place of the book to choose; a tick marks the chosen one.
                @Composable
                fun row(entry: LinkPlaces.Entry) {
                    // Selecting a place also writes its page into the page field, one-based, when
                    // the link has a page, so the two stay in step. Entries are indented 14 dp per
                    // level; level 2 gives 28 dp.
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .clickable {
                                    target = entry.link
                                    entry.link.getPage()?.let { page = (it + 1).toString() }
                                }
                                .padding(start = (entry.level * 14).dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppText(
                            entry.link.displayName,
                            Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // The tick shows on the entry whose link equals target, whether that
                        // target was picked here, typed as a page, or came in as current.
                        if (target == entry.link) {
                            Icon(
                                Icons.Outlined.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }

                // The tabs appear only when places were given. Without places, inBook starts false
                // and cannot change, so only the address form shows.
                if (places != null) {
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        SegmentedButton(
                            selected = !inBook,
                            onClick = { inBook = false },
                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                        ) { AppText(stringResource("Address")) }
                        SegmentedButton(
                            selected = inBook,
                            onClick = { inBook = true },
                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                        ) { AppText(stringResource("In This Book")) }
                    }
                }
                if (!inBook) {
                    SectionLabel(stringResource("Address"))
                    OutlinedTextField(
                        address,
                        { address = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { AppText(stringResource("Address")) },
                        singleLine = true,
                    )
                    // A usable address is echoed back by its display name. Unusable non-blank text
                    // gets a warning instead, and a blank field shows neither.
                    val description = MarkLink(address.trim()).takeIf { it.isUsable() }?.displayName
                    if (description != null) {
                        AppText(
                            description,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (address.isNotBlank()) {
                        AppText(
                            stringResource("This is not an address."),
                            color = Color(0xFFD70015),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    HintText(
                        stringResource(
                            "A web page opens in your browser. Another app's own link (such as shortcuts:// or weixin://) opens that app."
                        )
                    )
                } else if (places != null) {
                    // Repeating the places check lets this branch use places as non-null; inBook
                    // can only be true when places were given.
                    SectionLabel(stringResource("Leads To"))
                    // Shows the chosen place, or a prompt while none is chosen yet.
                    target?.let { chosen ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Bookmark, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            AppText(chosen.displayName)
                        }
                    }
                        ?: AppText(
                            stringResource("Choose a place below."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    // Offered only when the caller passed chooseWhileReading. This dialog closes
                    // before choose runs, and the note editor's version of choose also saves the
                    // note and closes the editor.
                    chooseWhileReading?.let { choose ->
                        TextButton(
                            onClick = {
                                dismiss()
                                choose()
                            },
                        ) {
                            AppText(stringResource("Choose While Reading"))
                        }
                        HintText(stringResource("Go to the place in the book (or select its words), then tap Link Here."))
                    }
                    // The page field appears only for books that report a page count above zero.
                    if (places.pageCount > 0) {
                        SectionLabel(stringResource("Page"))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                page,
                                { typed ->
                                    page = typed
                                    // Only a whole number within the book's pages moves the
                                    // target, converted to zero-based. With 10 pages, 5 gives page
                                    // link 4, while 0 or 11 leave the target as it was though the
                                    // field still shows the text.
                                    typed.trim().toIntOrNull()?.minus(1)?.takeIf { it in 0 until places.pageCount }?.let {
                                        target = LinkPlaces.pageLink(it)
                                    }
                                },
                                modifier = Modifier.width(140.dp),
                                placeholder = { AppText(stringResource("Page")) },
                                singleLine = true,
                            )
                            Spacer(Modifier.width(8.dp))
                            AppText(
                                stringResource("of %1\$@", places.pageCount),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    if (places.contents.isNotEmpty()) {
                        SectionLabel(stringResource("Contents"))
                        // The contents and the notes lists are drawn with the same row, so a place
                        // from either becomes the target the same way.
                        for (entry in places.contents) row(entry)
                    }
                    if (places.notes.isNotEmpty()) {
                        SectionLabel(stringResource("Notes & Highlights"))
                        for (entry in places.notes) row(entry)
                    }
                }
                // Remove Link hands null to done, which the note editor stores as no link. It is
                // offered only when a link existed.
                if (current != null) {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    TextButton(
                        onClick = {
                            done(null)
                            dismiss()
                        },
                    ) {
                        AppText(stringResource("Remove Link"))
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        },
    )
}

/** A section heading of the note editors. */
@Composable
private fun SectionLabel(text: String) {
    // Draws the heading in the primary colour with extra space above, which sets off each of the
    // editor's sections.
    AppText(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A line of help under a field; [color] marks a warning. */
@Composable
private fun HintText(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // Without a colour argument it uses onSurfaceVariant, the muted tone for secondary text.
    AppText(text, color = color, style = MaterialTheme.typography.bodySmall)
}

/**
 * How the note looks: its colour, how its words are marked and how the note itself is shown,
 * with a preview of [quote] and [text] in that look. [change] gets each new look.
 */
@Composable
private fun NoteStylePanel(style: NoteStyle, quote: String?, text: String, change: (NoteStyle) -> Unit) {
    // Every control hands a modified copy of style to change, so the caller owns the state and the
    // preview follows on the next recomposition. The chip rows each replace only mark, shape or
    // paper.
    SectionLabel(stringResource("Look"))
    NoteStylePreview(style, quote ?: stringResource("A passage you marked"), text, compact = true)
    ColourDots(style) { change(style.withHighlightColor(it)) }
    OwnLooks(style, change)
    SectionLabel(stringResource("Mark"))
    StyleChoices(MarkStyle.entries, style.mark, { it.getLabel() }) { change(style.copy(mark = it)) }
    SectionLabel(stringResource("Note"))
    StyleChoices(NoteDisplayStyle.entries, style.shape, { it.displayName }) { change(style.copy(shape = it)) }
    SectionLabel(stringResource("Paper"))
    StyleChoices(PaperStyle.entries, style.paper, { it.getLabel() }) { change(style.copy(paper = it)) }
}

/** A row of chips, one for each of [choices], the [current] one selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> StyleChoices(choices: List<T>, current: T, label: (T) -> String, pick: (T) -> Unit) {
    // Choices wrap onto new lines. Selection is by equality with current, so with the enum entries
    // passed here at most one chip is selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (choice in choices) {
            FilterChip(selected = choice == current, onClick = { pick(choice) }, label = { AppText(label(choice)) })
        }
    }
}

/**
 * The reader's own note colours and favourite looks ([com.garrelia.core.notes.NotePreferences]):
 * a colour typed as #RRGGBB, kept among My Colours, or Automatic (the palette colour); a look saved
 * as a favourite under a name, and the favourites to pick from.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OwnLooks(style: NoteStyle, change: (NoteStyle) -> Unit) {
    val app = LocalAppState.current
    val prefs = app.notePreferences
    // The typed field is keyed on the custom colour, so picking a slot, a favourite or Automatic
    // resets it. A value that parseHex rejects leaves the colour unchanged, and so the partial
    // text stays as typed.
    var typed by remember(style.customColor) { mutableStateOf(style.customColor.orEmpty()) }
    // null means the favourite-name dialog is closed; an empty string opens it with no name.
    var naming by remember { mutableStateOf<String?>(null) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (hex in prefs.colorSlots) {
            val chosen = style.customColor == hex
            // Each slot string loses its # and is read as base-16, then ORed with 0xFF000000 so
            // the Compose colour is opaque; "#FFAA00" gives 0xFFFFAA00. A slot that does not parse
            // falls back to 0 before the OR. The chosen slot gets a 2 dp ring.
            Box(
                Modifier.size(26.dp).clip(CircleShape)
                    .background(Color(0xFF000000 or (hex.removePrefix("#").toLongOrNull(16) ?: 0)))
                    .border(if (chosen) 2.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .clickable { change(style.withCustomColor(hex)) },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            typed,
            { value ->
                typed = value
                // Only text that parseHex accepts becomes the custom colour, and the raw typed
                // value is what is passed on.
                if (RgbColor.parseHex(value) != null) change(style.withCustomColor(value))
            },
            Modifier.width(140.dp),
            singleLine = true,
            placeholder = NoteStyleEditorSingletons.hexColorHintLambda,
        )
        // Keep in My Colours appears only for a custom colour that canAddColorSlot accepts. It
        // writes the slot straight to the preferences, not to the note.
        style.customColor?.takeIf { prefs.canAddColorSlot(it) }?.let { hex ->
            TextButton(onClick = { app.updateNotePreferences { it.withColorSlot(hex) } }, content = NoteStyleEditorSingletons.keepInColoursLambda)
        }
        if (style.customColor != null) {
            // Shown only while a custom colour is set. It passes the style's own highlight colour
            // back through withHighlightColor, the same call the palette dots use.
            TextButton(onClick = { change(style.withHighlightColor(style.highlightColor)) }, content = NoteStyleEditorSingletons.automaticLambda)
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each favourite is parsed from its stored form on every recomposition. Its chip is
        // selected when it equals the current look, and picking it replaces the whole look.
        for (favourite in prefs.favorites) {
            val look = favourite.parseStyle()
            FilterChip(selected = look == style, onClick = { change(look) }, label = { AppText(favourite.name) })
        }
        // Save as Favourite is offered only for a look that isUnsavedStyle reports as not yet
        // stored.
        if (prefs.isUnsavedStyle(style)) {
            TextButton(onClick = { naming = "" }, content = NoteStyleEditorSingletons.saveAsFavouriteEllipsisLambda)
        }
    }
    // Confirming saves the look as it is at that moment, under the typed name, straight to the
    // preferences; cancelling or dismissing only closes the naming dialog.
    naming?.let { name ->
        AlertDialog(
            onDismissRequest = { naming = null },
            title = NoteStyleEditorSingletons.saveAsFavouriteLambda,
            text = { OutlinedTextField(name, { naming = it }, singleLine = true, label = NoteStyleEditorSingletons.nameLambda) },
            confirmButton = {
                TextButton(onClick = {
                    app.updateNotePreferences { it.addFavorite(style, name) }
                    naming = null
                }, content = NoteStyleEditorSingletons.saveLambda)
            },
            dismissButton = { TextButton(onClick = { naming = null }, content = NoteStyleEditorSingletons.cancelLambda) },
        )
    }
}
