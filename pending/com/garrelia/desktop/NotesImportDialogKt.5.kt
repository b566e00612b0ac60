package com.garrelia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.Section
import com.garrelia.core.notes.NotesImportCheck
import androidx.compose.material3.Text as AppText

private val MatchColor = Color(0xFF248A3D)
private val WarningColor = Color(0xFFC93400)

// The rows that report how a chosen file's notes match the book, with the doubtful-match switch.
@Composable
private fun CheckRows(
    check: NotesImportCheck?,
    doubtfulToo: Boolean,
    onDoubtful: (Boolean) -> Unit,
) {
    if (check == null) {
        // The check is still running.
        Row(
            Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            AppText(
                Localizer.localize("Checking them against the book\u2026"),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Nothing below can read the check until it exists, so the spinner row is all that shows.
        return
    }

    // sameBook is three-valued: false warns, true confirms, and null adds no row at all, so the
    // reader sees neither claim.
    when (check.sameBook) {
        false -> CheckRow(
            Localizer.localize("The file is for \u201c%1$@\u201d, not this book.", check.fileTitle ?: ""),
            Icons.Outlined.Warning,
            WarningColor
        )
        true -> CheckRow(
            Localizer.localize("The same book."),
            Icons.Outlined.CheckCircle,
            MatchColor
        )
        null -> {}
    }
    // Each row appears only for a non-empty group, so empty groups add no lines.
    if (check.found.isNotEmpty())
        CheckRow(
            Localizer.localize("%1$@ found in the book's text where they say.", check.found.size),
            Icons.Outlined.CheckCircle,
            MatchColor
        )
    if (check.notFound.isNotEmpty())
        CheckRow(
            Localizer.localize(
                "%1$@ not found in the book's text where they say \u2014 another edition, perhaps.",
                check.notFound.size
            ),
            Icons.Outlined.Warning,
            WarningColor
        )
    // The count comes from outsideBook but the names come from missingSections, so three notes
    // over two absent sections read as "3 for Preface, Epilogue".
    if (check.outsideBook.isNotEmpty())
        CheckRow(
            Localizer.localize(
                "%1$@ for %2$@, which this book does not have.",
                check.outsideBook.size,
                check.missingSections.joinToString(
                    ", ",
                    transform = remember<(Section) -> CharSequence> { { it.title } }
                )
            ),
            Icons.Outlined.Warning,
            WarningColor
        )
    if (check.withoutPassage.isNotEmpty())
        CheckRow(
            Localizer.localize("%1$@ with no passage to check.", check.withoutPassage.size),
            Icons.AutoMirrored.Outlined.Notes,
            MaterialTheme.colorScheme.onSurfaceVariant
        )
    // Only offered when some notes match doubtfully.
    if (check.doubtful > 0) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the label take the remaining width, so a long label wraps instead of
            // pushing the switch off the row.
            AppText(
                Localizer.localize("Take In Those That Do Not Fit Too"),
                modifier = Modifier.weight(1f)
            )
            // The switch is controlled: it shows doubtfulToo and only moves once the caller feeds
            // the new value back through onDoubtful.
            Switch(checked = doubtfulToo, onCheckedChange = onDoubtful)
        }
    }
}
