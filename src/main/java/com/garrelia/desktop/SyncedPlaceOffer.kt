package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ProgressRecorder
import com.garrelia.core.readers.ProgressSyncState
import androidx.compose.material3.Text

/**
 * Shows a bar over the reader about a reading place synced from elsewhere.
 *
 * Two modes:
 * - An offer from [ProgressRecorder.pickCandidate] for this book file: "Go" applies the candidate and moves the
 *   reader there through [go]; "Stay" only applies the candidate.
 * - [ProgressSyncState.Arrival] (this open landed on a synced position): "Go Back" marks the arrival as seen and
 *   moves the reader back to the replaced position; "OK" only marks the arrival as seen.
 */
@Composable
fun SyncedPlaceOffer(
    sync: ProgressRecorder,
    book: BookRecord,
    file: BookFile,
    pages: Int,
    paged: Boolean,
    arrival: ProgressSyncState.Arrival?,
    arrivalSeen: () -> Unit,
    modifier: Modifier = Modifier,
    go: (Int, Double, Boolean) -> Unit,
) {
    // Look for a candidate again whenever the recorder reports a change.
    val version by sync.observeChanges().collectAsState()
    // The candidate is cached and picked again only when the recorder's change count, the book key
    // or the file format changes. Both button handlers act on this same cached object.
    val offer = remember(version, book.key, file.formatName) {
        sync.pickCandidate(book, file)
    }

    // An offer outranks an arrival. While a candidate exists, the arrival bar is never shown.
    if (offer != null) {
        OfferBar(
            text = offer.describe(pages, paged),
            primary = Localizer.localize("Go"),
            secondary = Localizer.localize("Stay"),
            modifier = modifier.testTag("synced-place-offer"),
            onPrimary = {
                sync.applyCandidate(offer, book, file)
                val (gotoPage, gotoFraction) = offer.resolvePosition(pages, paged)
                go(gotoPage, gotoFraction, true)
            },
            onSecondary = {
                sync.applyCandidate(offer, book, file)
            },
        )
        // Returning here keeps the two bars from stacking.
        return
    }

    if (arrival != null) {
        OfferBar(
            text = Localizer.localize("Opened where you were on %1\$@.", arrival.device),
            primary = Localizer.localize("Go Back"),
            secondary = Localizer.localize("OK"),
            modifier = modifier.testTag("synced-place-arrival"),
            onPrimary = {
                arrivalSeen()
                go(arrival.replaced.page, arrival.replaced.scroll, false)
            },
            onSecondary = arrivalSeen,
        )
    }
}

/** A rounded bar with a sync icon, [text] and two buttons labelled [primary] and [secondary]. */
@Composable
private fun OfferBar(
    text: String,
    primary: String,
    secondary: String,
    modifier: Modifier,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    // Surface draws its shape inside the modifier chain, so this padding sits outside the visible
    // bar. With max 560dp and 16dp on each side, the bar is at most 528dp wide.
    Surface(
        modifier = modifier.widthIn(max = 560.dp).padding(horizontal = 16.dp),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon is decorative because the text carries the message, so screen readers skip
            // it.
            Icon(
                imageVector = Icons.Outlined.Sync,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // Because the weight does not fill, the text takes only the width it needs. A Row
            // measures weighted children after the others, so both buttons keep their full size
            // and long text wraps instead of pushing them off the bar.
            Text(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(onClick = onPrimary) { Text(primary) }
            OutlinedButton(onClick = onSecondary) { Text(secondary) }
        }
    }
}
