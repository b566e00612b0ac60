package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.DeviceArrival
import com.garrelia.core.readers.DeviceSendManager

// One button per library the arriving book can be imported into.
@Composable
private fun renderActionColumn(l1: DeviceSyncController, arrival: DeviceArrival) {
    Column {
        // s is the key passed to importArrival; s1 is only the label shown.
        for ((s, s1) in l1.libraryChoices) {
            // Keyed on the library key as well, so each button keeps a stable click lambda that is
            // rebuilt only when its target library or the arrival changes.
            val function = remember(l1, arrival, s) { { startArrivalAction(l1, arrival, s) } }
            TextButton(onClick = function) {
                Text(s1)
            }
        }
    }
}

private fun startArrivalAction(l1: DeviceSyncController, arrival: DeviceArrival, s: String) {
    // Dismisses the prompt before importing. The arrival is passed as an argument, so clearing the
    // field first does not lose it.
    l1.arrival = null
    l1.importArrival(arrival, s)
}

private fun clearPendingTriple(l1: DeviceSyncController) {
    l1.arrivalTriple = null
}

@Composable
private fun renderBookButtonRow(
    l1: DeviceSyncController,
    o1: LibraryController,
    record: BookRecord,
    arrival: DeviceArrival,
    s: String,
) {
    Row {
        val function = remember(l1, o1, record) {
            {
                l1.arrivalTriple = null
                o1.setCurrentBook(record)
            }
        }
        TextButton(onClick = function) {
            Text(Localizer.localize("Open it"))
        }
        val function1 = remember(l1, arrival, s) { { replaceArrivalAction(l1, arrival, s) } }
        TextButton(onClick = function1) {
            Text(Localizer.localize("Add as another copy"))
        }
    }
}

private fun replaceArrivalAction(l1: DeviceSyncController, arrival: DeviceArrival, s: String) {
    l1.arrivalTriple = null
    // The extra true is passed only from the "Add as another copy" button, unlike the plain import
    // in startArrivalAction.
    l1.importArrival(arrival, s, true)
}

@Composable
private fun renderClearButton(l1: DeviceSyncController) {
    val function = remember(l1) { { clearScreenState(l1) } }
    TextButton(onClick = function) {
        Text(Localizer.localize("Later"))
    }
}

private fun clearScreenState(l1: DeviceSyncController) {
    l1.arrivalTriple = null
}

@Composable
private fun renderAlreadyInLibraryMessage(arrival: DeviceArrival) {
    val os = arrayOf<Any?>(arrival.title)
    // The title fills the %1$@ placeholder.
    Text(Localizer.localize("“%1\$@” is in this library already", *os))
}

private fun resetFilterText(k1: DeviceSendManager) {
    k1.statusMessage = null
}

@Composable
private fun renderResetButton(k1: DeviceSendManager) {
    val function = remember(k1) { { clearSearchText(k1) } }
    TextButton(onClick = function) {
        Text(Localizer.localize("OK"))
    }
}

private fun clearSearchText(k1: DeviceSendManager) {
    k1.statusMessage = null
}

@Composable
private fun renderFilterLabel(s: String) {
    Text(s)
}

private fun setAccessibleLabel(s: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = s
    // Polite makes screen readers announce label changes after current speech instead of
    // interrupting it.
    receiver.liveRegion = LiveRegionMode.Polite
}
