package com.garrelia.desktop

import java.io.File

// Returns false when the transfer throws.
internal class CheckFileExistsWork(val file: File,val session:BookSession) {
    fun invoke():Boolean {
        return try {
            // The result is whatever the transfer returns; only exceptions become false.
            cleanWatermarks(file, session.book) {} != null
        } catch (_: Throwable) { false }
    }
}
