package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.NoteStyle
import androidx.compose.material3.Text

// Shared views for note links: the floating way-back button, the banner shown while choosing
// where a link points, and the card that shows a note on a page.

/**
 * The floating way-back button: "Back to [name]" calls [go], the close icon calls [close].
 */
@Composable
fun WayBackButton(
    name: String,
    modifier: Modifier = Modifier,
    go: () -> Unit,
    close: () -> Unit,
) {
    Surface(
        modifier = modifier.widthIn(max = 420.dp),
        shape = CircleShape,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = go) {
                // The text beside the icon already labels the button, so the icon has no
                // description of its own.
                Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                // A single ellipsized line keeps a long name from making the pill taller than one
                // row within its 420dp cap.
                Text(
                    text = Localizer.localize("Back to %1\$@", name),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = close) {
                Icon(Icons.Outlined.Close, contentDescription = Localizer.localize("Close"))
            }
        }
    }
}

/**
 * The banner shown while choosing where a link points: one line of guidance, **Cancel** and
 * **Link Here**.
 */
@Composable
fun ChooseLinkBanner(
    modifier: Modifier = Modifier,
    cancel: () -> Unit,
    linkHere: () -> Unit,
) {
    // The horizontal padding sits inside the 460dp cap, so the drawn surface is at most 428dp
    // wide, with a 16dp gap on each side.
    Surface(
        modifier = modifier.widthIn(max = 460.dp).padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = Localizer.localize(
                    "Go to the place to link to (or select its words), then tap Link Here."
                ),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = cancel) { Text(Localizer.localize("Cancel")) }
                Button(onClick = linkHere) { Text(Localizer.localize("Link Here")) }
            }
        }
    }
}

// The style chosen for the note in [looks], else the note's own style.
private fun resolvedStyle(block: PageNote, looks: Map<String, NoteStyle>): NoteStyle =
    looks[block.mark.noteId] ?: block.mark.resolvedStyle

/**
 * A note's card on a page, with the author when known. Tapping it calls [open] with the note's
 * id. The card is hidden from the semantics tree.
 */
@Composable
fun PageNoteCard(
    block: PageNote,
    looks: Map<String, NoteStyle>,
    page: NoteTheme,
    fontSize: Double,
    modifier: Modifier = Modifier,
    open: (String) -> Unit,
) {
    // A style chosen in looks overrides the note's own style, and it controls both the text size
    // and the sticky padding below.
    val resolved = resolvedStyle(block, looks)
    val m = block.mark
    // Clearing the semantics removes the card and everything inside it, including the click
    // action, from the accessibility tree, so screen readers never announce or activate it.
    Row(modifier = modifier.padding(vertical = 3.dp).clearAndSetSemantics { }) {
        // With no author, attribution is null rather than a bare dash. Because padding comes after
        // clickable, the sticky padding is part of the tap target.
        NoteCard(
            style = resolved,
            text = m.text,
            size = (fontSize * resolved.sizeScale).sp,
            pageInk = page.text,
            author = m.author?.let { "— $it" },
            maxLines = 40,
            bookFamily = page.body.fontFamily,
            modifier = Modifier
                .clickable { open(m.noteId) }
                .then(
                    if (resolved.shape == NoteDisplayStyle.sticky) Modifier.padding(4.dp)
                    else Modifier
                ),
        )
    }
}

/**
 * The styled text of a note, sized as [PageNoteCard] sizes it.
 */
fun buildNoteText(
    controller: LibraryController,
    block: PageNote,
    looks: Map<String, NoteStyle>,
    fontSize: Double,
): AnnotatedString {
    // This uses the same style resolution and size scaling as PageNoteCard so the text matches the
    // card. For example, fontSize 16.0 with a sizeScale of 1.25 gives 20.sp.
    val resolved = resolvedStyle(block, looks)
    return controller.buildStyledText(
        style = resolved,
        text = block.mark.text,
        size = (fontSize * resolved.sizeScale).sp,
        color = fallbackColor,
    )
}
