/*
 * Builds the Compose views for a ReaderHolder's reading engine. None of them keeps state of its
 * own. Each reads the holder's fields on every composition and sends every button press back to it
 * as a call: startDownload, dismiss, requestCancel, clearStarting or skipInstall. The Settings
 * section places the progress strip inside itself while a download runs. The strip and the dialog
 * each compose nothing when their holder value is null.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garrelia.core.engine.EngineInstaller
import com.garrelia.core.engine.DownloadPrompt
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore.CacheCategory

/**
 * The reading engine's views: the one-time question before the first
 * book opens, the download's progress with a stop button, and the
 * Settings sheet's "Reading engine" section that offers to fetch or
 * remove the engine.
 */
@Composable
fun ReadingEngineQuestion(
    center: ReaderHolder,
    dismissed: () -> Unit = {},
) {
    // With no readingEngine the dialog composes nothing at all; otherwise the platform value feeds
    // DownloadPrompt.message for the body text.
    val platform = center.readingEngine ?: return
    // Every answer, including dismissing the dialog, also reports the dismissal.
    AlertDialog(
        onDismissRequest = {
            center.dismiss()
            dismissed()
        },
        confirmButton = {
            TextButton(
                onClick = {
                    center.startDownload()
                    dismissed()
                },
                modifier = Modifier.testTag("engine.download"),
            ) {
                // The confirm answer calls startDownload instead of center.dismiss, so only the
                // two other paths record a dismissal on the holder.
                Text(Localizer.localize("Download the Reading Engine"))
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    center.dismiss()
                    dismissed()
                },
                modifier = Modifier.testTag("engine.notNow"),
            ) {
                Text(Localizer.localize("Not Now"))
            }
        },
        title = { Text(Localizer.localize("Better text display")) },
        text = { Text(DownloadPrompt.message(platform)) },
    )
}

@Composable
fun ReadingEngineFetching(center: ReaderHolder, modifier: Modifier = Modifier) {
    // The strip exists only while progress is non-null, so it disappears as soon as the holder
    // clears that value.
    val progress = center.progress ?: return
    Surface(
        modifier = modifier.padding(8.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val caption = Localizer.localize("Downloading the reading engine…")
            // The percentage is cut off, not rounded: a progress of 0.427 gives 42.7 and shows
            // "42%". The same string also serves as the bar's content description, so screen
            // readers hear the number.
            val description = "$caption ${(progress * 100).toInt()}%"
            Column {
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The lambda lets the bar read the captured progress each time it draws; the value
                // is converted with toFloat for the indicator.
                LinearProgressIndicator(
                    progress = { progress.toFloat() },
                    modifier =
                        Modifier
                            .width(220.dp)
                            .semantics { contentDescription = description },
                )
            }
            // Stop only asks the holder to cancel, and the strip stays on screen until the holder
            // sets progress back to null.
            TextButton(onClick = { center.requestCancel() }) {
                Text(Localizer.localize("Stop"))
            }
        }
    }
}

/**
 * Picks exactly one row from the holder's state, then shows any status message beneath it.
 */
@Composable
fun ReadingEngineStorageSection(center: ReaderHolder) {
    // Unlike in the dialog, a null platform is not an early return here; it selects the first
    // branch, and the else branch only runs with platform non-null.
    val platform = center.readingEngine
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(Localizer.localize("Reading engine"), style = MaterialTheme.typography.titleSmall)
        Text(
            CacheCategory.readingEngine.description,
            style = MaterialTheme.typography.bodySmall,
        )
        // Branches are tried in order and the first match wins. A running download therefore hides
        // the pending-removal and failed-start rows. The failed-start case is checked before
        // hasEngineFile, so an engine that did not start offers Try Again next to Remove.
        when {
            // No engine is made for this computer.
            platform == null ->
                Text(
                    Localizer.localize("The reading engine is not made for this computer: books open in Calibre Reader’s own pages."),
                    style = MaterialTheme.typography.bodySmall,
                )
            // A running download shows its progress in place of the button.
            center.progress != null -> ReadingEngineFetching(center)
            // Removal waits for the next start.
            center.isRemovalPending ->
                Text(
                    Localizer.localize("The reading engine is removed when Calibre Reader next starts."),
                    style = MaterialTheme.typography.bodySmall,
                )
            // The engine did not start the last time.
            center.isStarting() ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        Localizer.localize("The reading engine did not start the last time; books open in Calibre Reader’s own pages."),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Try Again calls clearStarting, while Remove here calls the same skipInstall
                    // as the Remove in the installed row.
                    OutlinedButton(onClick = { center.clearStarting() }) {
                        Text(Localizer.localize("Try Again"))
                    }
                    OutlinedButton(onClick = { center.skipInstall() }) {
                        Text(Localizer.localize("Remove"))
                    }
                }
            center.hasEngineFile ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The version is a fixed string argument, not read from the engine file; the
                    // size comes from engineSize through formatEngineSize.
                    Text(
                        Localizer.localize("Chromium %1\$@, %2\$@", "152.0.7977.83", formatEngineSize(center.engineSize)),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(
                        onClick = { center.skipInstall() },
                        modifier = Modifier.testTag("engine.remove"),
                    ) {
                        Text(Localizer.localize("Remove"))
                    }
                }
            else ->
                OutlinedButton(
                    onClick = { center.startDownload() },
                    modifier = Modifier.testTag("engine.fetch"),
                ) {
                    // The label offers to continue when the engine is already partly there.
                    Text(
                        if (center.isInstalled) {
                            // This branch runs only when hasEngineFile is false. Both labels call
                            // the same startDownload and show EngineInstaller.sizeMb for the
                            // platform.
                            Localizer.localize(
                                "Continue Downloading the Reading Engine (about %1\$@ MB)",
                                EngineInstaller.sizeMb(platform),
                            )
                        } else {
                            Localizer.localize(
                                "Download the Reading Engine (about %1\$@ MB)…",
                                EngineInstaller.sizeMb(platform),
                            )
                        },
                    )
                }
        }
        // It is placed after the when block, so it appears under whichever row was picked,
        // including the no-engine text.
        val status = center.statusMessage
        if (status != null) {
            Text(status, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Uses decimal units and rounds half up by adding half a unit before integer division. For
 * example, 1_499_999 bytes gives "1 MB" and 1_500_000 gives "2 MB". An input of 999_999 takes the
 * KB branch and gives "1000 KB", and 0 gives "0 KB".
 */
private fun formatEngineSize(bytes: Long): String =
    if (bytes >= 1_000_000L) {
        "${(bytes + 500_000) / 1_000_000} MB"
    } else {
        "${(bytes + 500) / 1_000} KB"
    }
