package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.ReaderMessageFormatter

private val WarningColor = Color(0xFFE67E00)

@Composable
private fun DeviceRow(
    device: DeviceBookDevice,
    hours: Int,
    words: ReaderMessageFormatter,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Warning shown under the device details, if any.
    val warning = when {
        // Checked first, so a device that cannot take books shows only the update message, even
        // when it is also stale.
        !device.takesBooks -> Localizer.localize("Update Calibre Reader there to send it books.")
        device.isOlderThanHours(hours) -> words.formatOpenLimit(hours)
        else -> null
    }
    // The 44 dp minimum height keeps the row a usable tap target. Descendants are merged, so the
    // whole row reads as one checkbox.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                // Non-eligible rows are dimmed and not interactive.
                .alpha(if (device.takesBooks) 1f else 0.5f)
                .clickable(
                    enabled = device.takesBooks,
                    role = Role.Checkbox,
                    onClick = onClick,
                ).semantics(mergeDescendants = true) { applySelectedFlag(selected, this) }
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative only; the row's merged semantics carry the meaning.
        Icon(
            imageVector = deviceIcon(device),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(modifier = Modifier.weight(1f)) {
            // An empty name falls back to the platform.
            Text(
                text = device.name.ifEmpty { device.platform },
                fontWeight = FontWeight.SemiBold,
            )
            // Nulls are dropped and a repeated value is shown once, e.g. platform "Android" with
            // system "Android" gives "Android", not "Android · Android".
            val line =
                listOfNotNull(device.platform, device.system)
                    .distinct()
                    .joinToString(" · ")
            Text(
                text = line,
                style = MaterialTheme.typography.bodySmall,
                color = mutedColor(),
            )
            // The last-seen line is left out when no time is known.
            device.lastSeenTime?.let { seen ->
                Text(
                    text = words.formatLastSeen(seen),
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedColor(),
                )
            }
            warning?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = WarningColor,
                )
            }
        }
        if (selected) {
            // The check mark only mirrors the selection visually, so it needs no description of
            // its own.
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
