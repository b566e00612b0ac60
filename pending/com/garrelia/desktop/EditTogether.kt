package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.DirectTransfer
import com.garrelia.core.readers.SharedDoc
import androidx.compose.material3.Text

/**
 * Shows each stage of receiving doc straight from its owner's device, with a note below that
 * appears in every stage.
 */
@Composable
private fun ReceiveFromOwner(controller: LibraryController, doc: SharedDoc, index: Int, ownerName: String) {
    val links = controller.sharedLinks
    // Kept across recompositions; the effect is keyed on Unit and runs once, so its onDispose
    // reads the transfer held at disposal, not the one at first composition.
    val transfer = remember { mutableStateOf<DirectTransfer?>(null) }
    val state = remember { mutableStateOf<DirectTransfer.ConnectionState?>(null) }
    // Stop any running transfer when this leaves the composition.
    DisposableEffect(Unit) { onDispose { transfer.value?.stop() } }
    val current = readTransferState(state)
    when (current) {
        // With no state yet, nothing has started, so only this branch lets the user begin.
        null -> Button({ beginArrival(doc, links, index, state, controller, transfer) }) { Text(Localizer.localize("Get it from %@", ownerName)) }
        DirectTransfer.ConnectionState.Waiting -> Text(text= Localizer.localize(key="Waiting for them to have it open…"))
        DirectTransfer.ConnectionState.Connecting -> Text(text= Localizer.localize(key="Connecting…"))
        is DirectTransfer.ConnectionState.Moving -> Column { Text(Localizer.localize("Coming…")); LinearProgressIndicator(progress={transferProgress(current)}) }
        DirectTransfer.ConnectionState.Done -> Text(text= Localizer.localize(key="It has come."))
        is DirectTransfer.ConnectionState.Failed -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(current.why, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { cancelTransfer(transfer) }) { Text(text= Localizer.localize(key="Try again")) }
        }
    }
    // The positional %1$@ and %2$@ let a translation order the two names freely; both receive
    // ownerName.
    Text(Localizer.localize("It comes straight from %1\$@'s device to yours while both of you have it open (%2\$@ in the reader); the server never has it.", ownerName, ownerName),
        style = MaterialTheme.typography.bodySmall)
}
