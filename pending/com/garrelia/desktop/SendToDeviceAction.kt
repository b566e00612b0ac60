package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.DeviceSendManager

private class SendToDeviceAction(
    private val devices: List<DeviceBookDevice>,
    private val query: String,
    private val bookFiles: List<BookFile>,
    private val width: Int,
    private val height: Int,
    private val onDismiss: () -> Unit,
    private val controller: LibraryController,
    private val sendingState: MutableState<Boolean>,
    private val deviceSelection: MutableState<Set<String>>,
    private val fileSelection: MutableState<Set<String>>,
    private val busyState: MutableState<Boolean>,
    private val book: BookRecord,
    private val manager: DeviceSendManager,
    private val importedItem: ImportedItem?,
) {
    fun send() {
        
    // Every constructor value goes to renderBookPanel unchanged and in declaration order. The
    // MutableState holders are shared references, so any writes the panel makes to them are seen
    // by this action's creator; importedItem may be null.
    renderBookPanel(devices, query, bookFiles, width, height, onDismiss, controller, sendingState, deviceSelection, fileSelection, busyState, book, manager, importedItem)

}

}
