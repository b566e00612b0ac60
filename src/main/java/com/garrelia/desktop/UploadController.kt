package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * The state behind one upload of [file].
 */
class UploadController(val file: File) {
    /**
     * Where the upload stands.
     */
    sealed interface UploadState {
        /** Not started yet. */
        data object Waiting : UploadState

        /** Being sent. */
        data object Uploading : UploadState

        /** Sent. */
        data object Done : UploadState

        /** The upload failed, for the given [reason]. */
        data class Failed(val reason: String) : UploadState
    }

    /**
     * Backed by Compose state, so a change reaches whatever composition reads it.
     */
    var state: UploadState by mutableStateOf(UploadState.Waiting)
}
