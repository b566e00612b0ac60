package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.readers.DeviceBook
import com.garrelia.core.readers.DeviceBookFormatter

@Composable
fun SentToDevicesScreen() {
    val state = LocalAppState.current
    val handler = state.devices().sentBooks()
    val time_format = remember { DeviceBookFormatter() }
    // This runs in the composable body, so it is called again on every recomposition and must
    // tolerate repeated calls.
    state.devices().ensureStarted()
    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        handler.refresh()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            localize("Sent to My Devices"),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Books being sent right now, with their progress.
        if (handler.inProgress().isNotEmpty()) {
            Text(localize("Sending"), style = MaterialTheme.typography.titleMedium)
            // inProgress is keyed, so its values are sorted by title to keep the rows in a stable
            // order between recompositions.
            val sending = handler.inProgress().values.sortedBy { it.title() }
            for (send in sending) {
                Column(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        contentDescription = send.title()
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(send.title())
                    LinearProgressIndicator(
                        progress = { send.progress() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 520.dp)
                    )
                }
            }
        }
        // Sends that failed — retry, or remove from the list.
        if (handler.failed().isNotEmpty()) {
            Text(localize("Not Sent"), style = MaterialTheme.typography.titleMedium)
            for (send in handler.failed()) {
                Column(
                    modifier = Modifier.semantics {
                        // These actions mirror the Retry and Remove buttons so screen reader users
                        // can act on the entry without focusing each button.
                        customActions = listOf(
                            CustomAccessibilityAction(localize("Retry")) {
                                handler.retry(state, send)
                                true
                            },
                            CustomAccessibilityAction(localize("Remove")) {
                                handler.dismiss(send)
                                true
                            }
                        )
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(send.title(), fontWeight = FontWeight.SemiBold)
                    Text(send.error(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        TextButton({ handler.retry(state, send) }) { Text(localize("Retry")) }
                        TextButton({ handler.dismiss(send) }) { Text(localize("Remove")) }
                    }
                }
            }
        }
        Text(localize("On the Server"), style = MaterialTheme.typography.titleMedium)
        val on = handler.room()
        // When there is no room status, the line is left out rather than shown empty.
        if (on != null) Text(time_format.roomStatus(on))
        if (handler.books().isEmpty()) {
            Text(
                localize("Nothing sent to your devices is on the server now."),
                color = secondaryTextColor()
            )
        }
        for (book in handler.books()) {
            // Only books still waiting or uploading can be cancelled; both the Cancel action and
            // the Cancel button depend on this flag.
            val in_limbo = book.status() == DeviceBook.Status.waiting ||
                book.status() == DeviceBook.Status.uploading
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {
                    // Books past those states get no custom actions at all.
                    if (in_limbo) {
                        customActions = listOf(
                            CustomAccessibilityAction(localize("Cancel")) {
                                handler.cancel(state, book)
                                true
                            }
                        )
                    }
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(book.title(), fontWeight = FontWeight.SemiBold)
                Text(
                    localize("From %1\$@ \u00b7 %2\$@", book.source().name(), time_format.formatTime(book.sentAt())),
                    color = secondaryTextColor(),
                    style = MaterialTheme.typography.bodySmall
                )
                for (target in book.targets()) {
                    val line = "${target.deviceName()}: ${time_format.targetStatus(target, book)}"
                    Text(
                        line,
                        color = if (target.state() == DeviceBook.Target.State.taken) taken_red
                        else secondaryTextColor(),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (in_limbo) {
                    TextButton({ handler.cancel(state, book) }) { Text(localize("Cancel")) }
                }
            }
            // The divider follows every book, the last one included.
            HorizontalDivider()
        }
        // Shows when the list was last checked, whatever it holds.
        Text(
            time_format.formatTime(handler.lastChecked()),
            color = secondaryTextColor(),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
private val taken_red = Color(0xFF2E7D32)
