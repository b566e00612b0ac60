package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads every file that is not done yet, one after another, updating each
 * file's state as it goes. Afterwards clears the busy flag and, if any upload
 * succeeded, notifies the controller.
 */
internal suspend fun CoroutineScope.runUpload(
    controller: LibraryController,
    files: MutableState<List<UploadController>>,
    busy: MutableState<Boolean>,
) {
    var anyDone = false
    // Files are uploaded strictly one at a time, over the list held when the loop starts.
    for (instance in files.value) {
        // Finished files are skipped, so running again retries only pending and failed ones.
        if (instance.state == UploadController.UploadState.Done) continue
        instance.state = UploadController.UploadState.Uploading
        // null means success, otherwise the error message
        val error = controller.uploadFile(instance.file)
        if (error == null) {
            anyDone = true
            instance.state = UploadController.UploadState.Done
        } else {
            instance.state = UploadController.UploadState.Failed(error)
        }
    }
    busy.value = false
    // The controller is notified only when at least one upload succeeded.
    if (anyDone) controller.loadLibraries()
}
