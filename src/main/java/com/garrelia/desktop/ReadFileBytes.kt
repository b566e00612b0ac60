package com.garrelia.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Reads the given file's bytes, or returns null if reading fails. */
internal class ReadFileBytes(private val file: File) : suspend (CoroutineScope) -> ByteArray? {
    /**
     * A missing or unreadable file yields null rather than an exception.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray? =
        runCatching { file.readBytes() }.getOrNull()
}
