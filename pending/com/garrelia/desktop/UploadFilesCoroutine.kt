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
    files: MutableState<List<Uploadfiles>>,
    busy: MutableState<Boolean>,
) {
    var anyDone = false
    // Files are uploaded strictly one at a time, over the list held when the loop starts.
    for (instance in files.value) {
        // Finished files are skipped, so running again retries only pending and failed ones.
        if (instance.uploadState == Uploadfiles.UploadState.UploadDone) continue
        instance.uploadState = Uploadfiles.UploadState.UploadInProgress
        // null means success, otherwise the error message
        val error = BookFileOps.uploadFile(controller, instance.file)
        if (error == null) {
            anyDone = true
            instance.uploadState = Uploadfiles.UploadState.UploadDone
        } else {
            instance.uploadState = Uploadfiles.UploadState.UploadFailed(error)
        }
    }
    busy.value = false
    // The controller is notified only when at least one upload succeeded.
    if (anyDone) controller.setStatusMessage2()
}
