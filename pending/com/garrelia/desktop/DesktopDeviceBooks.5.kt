package com.garrelia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.readers.DeviceArrival
import com.garrelia.core.readers.DeviceBook
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.DeviceBookManager
import kotlinx.coroutines.launch

/** Run an action, then open the support screen. */
private fun Navigation.thenOpenSupport(action: () -> Unit) {
    // The action runs to completion before navigation, so the support screen sees its effects.
    action()
    openScreen(AppAction.Support)
}

private fun selectAllDevices(allDevices: MutableState<Boolean>) {
    allDevices.value = true
}

private fun SemanticsPropertyReceiver.markSelected(isSelected: Boolean) {
    selected = isSelected
}

/** Toggles one device in the filter; an empty selection falls back to all devices. */
private fun toggleDevice(
    device: DeviceBookDevice,
    allDevices: MutableState<Boolean>,
    selectedDevices: MutableState<Set<String>>,
) {
    // Leaving "all devices" mode comes first, so any toggle turns the filter into an explicit
    // device set.
    allDevices.value = false
    selectedDevices.value =
        if (selectedDevices.value.contains(device.id)) selectedDevices.value - device.id
        else selectedDevices.value + device.id
    // An emptied selection means all devices. For example, toggling "a" off a set holding only "a"
    // leaves {} and turns "all devices" back on.
    if (selectedDevices.value.isEmpty()) {
        allDevices.value = true
    }
}

private fun setFileSelected(file: BookFile, selectedFiles: MutableState<Set<String>>, isSelected: Boolean) {
    // Set semantics make this idempotent: adding an id already present, or removing one that is
    // absent, changes nothing.
    selectedFiles.value = if (isSelected) selectedFiles.value + file.id else selectedFiles.value - file.id
}

private fun updateOption(option: MutableState<Boolean>, enabled: Boolean) {
    option.value = enabled
}

/** Semantics block that adds no properties. */
private val noSemantics: SemanticsPropertyReceiver.() -> Unit = {}

private fun SemanticsPropertyReceiver.describeTransfer(transfer: DeviceBookManager.Transfer) {
    // Progress is a fraction, and toInt truncates it: 0.257 becomes "25 percent".
    contentDescription = transfer.title + ", " +
        Localizer.localize("%1$@ percent", arrayOf((transfer.progress * 100).toInt()))
}

private fun transferProgress(transfer: DeviceBookManager.Transfer): Float = transfer.progress.toFloat()

private fun SemanticsPropertyReceiver.failedSendActions(
    controller: LibraryController,
    manager: DeviceBookManager,
    failed: DeviceBookManager.FailedSend,
) {
    customActions = listOf(
        CustomAccessibilityAction(Localizer.localize("Try Again", emptyArray())) {
            // The action reports success as soon as the retry is launched, before it finishes.
            // Deleting, below, runs at once.
            controller.scope.launch { manager.retry(failed) }
            // Returning true tells the accessibility service the action was handled.
            true
        },
        CustomAccessibilityAction(Localizer.localize("Delete", emptyArray())) {
            manager.removeFailed(failed)
            true
        },
    )
}

private fun retryFailedSend(
    controller: LibraryController,
    manager: DeviceBookManager,
    failed: DeviceBookManager.FailedSend,
) {
    controller.scope.launch { manager.retry(failed) }
}

private fun deleteFailedSend(manager: DeviceBookManager, failed: DeviceBookManager.FailedSend) {
    manager.removeFailed(failed)
}

/** Offers "Cancel Sending" to accessibility services while the book is being sent. */
private fun SemanticsPropertyReceiver.sendingActions(
    isSending: Boolean,
    controller: LibraryController,
    manager: DeviceBookManager,
    book: DeviceBook,
) {
    // When nothing is being sent, customActions is never assigned, so no action is offered.
    if (isSending) {
        customActions = listOf(
            CustomAccessibilityAction(Localizer.localize("Cancel Sending", emptyArray())) {
                controller.scope.launch { manager.cancelSending(book) }
                true
            },
        )
    }
}

private fun cancelSending(controller: LibraryController, manager: DeviceBookManager, book: DeviceBook) {
    controller.scope.launch { manager.cancelSending(book) }
}

private fun SemanticsPropertyReceiver.incomingBookActions(
    controller: LibraryController,
    manager: DeviceBookManager,
    book: DeviceBook,
) {
    customActions = listOf(
        CustomAccessibilityAction(Localizer.localize("Take Now", emptyArray())) {
            controller.scope.launch { manager.takeNow(book) }
            true
        },
        CustomAccessibilityAction(Localizer.localize("Decline", emptyArray())) {
            controller.scope.launch { manager.decline(book) }
            true
        },
    )
}

private fun takeNow(controller: LibraryController, manager: DeviceBookManager, book: DeviceBook) {
    controller.scope.launch { manager.takeNow(book) }
}

private fun decline(controller: LibraryController, manager: DeviceBookManager, book: DeviceBook) {
    controller.scope.launch { manager.decline(book) }
}

private fun openDeviceSettings(navigation: Navigation) {
    navigation.navigate(Destination.DeviceSettings)
}

private fun updateTakeAtOnce(manager: DeviceBookManager, enabled: Boolean) {
    manager.setTakeAtOnce(enabled)
}

private fun SemanticsPropertyReceiver.describeTakeAtOnce() {
    contentDescription = Localizer.localize("Take Books from My Devices at Once", emptyArray())
}

private fun clearRecord(state: DeviceBookPresentationState) {
    state.showRecord(null)
}

private fun clearItem(state: DeviceBookPresentationState) {
    state.showItem(null)
}

/**
 * Clears the arrival held by the manager. dismissArrival clears only the one shown in the
 * presentation state.
 */
private fun clearPendingArrival(manager: DeviceBookManager) {
    manager.setArrival(null)
}

private fun dismissArrival(state: DeviceBookPresentationState) {
    state.showArrival(null)
}

@Composable
private fun OpenArrivalButton(state: DeviceBookPresentationState, arrival: DeviceArrival) {
    TextButton(onClick = { state.openArrival(arrival) }) {
        Text(Localizer.localize("Open", emptyArray()))
    }
}

@Composable
private fun DismissPendingArrivalButton(manager: DeviceBookManager) {
    TextButton(onClick = { manager.setArrival(null) }) {
        Text(Localizer.localize("Not Now", emptyArray()))
    }
}

@Composable
private fun ArrivalMessage(arrival: DeviceArrival) {
    Text(
        Localizer.localize(
            "\u201c%1$@\u201d came from your %2$@",
            arrayOf(arrival.bookTitle, arrival.deviceName),
        )
    )
}

@Composable
private fun CloseArrivalButton(state: DeviceBookPresentationState) {
    TextButton(onClick = { state.showArrival(null) }) {
        Text(Localizer.localize("OK", emptyArray()))
    }
}
