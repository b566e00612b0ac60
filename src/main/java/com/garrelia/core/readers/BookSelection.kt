package com.garrelia.core.readers

import com.garrelia.core.model.BookFile

/**
 * What a send/export covers: a single file, or the whole book in the listed formats.
 */
sealed interface BookSelection {
    /**
     * The file may be null. Nothing here rejects it.
     */
    data class OneFile(val file: BookFile?) : BookSelection
    /**
     * An empty formats list is accepted.
     */
    data class WholeFormats(val formats: List<String>) : BookSelection
}
