package com.garrelia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer

/**
 * Small JSON file store. load() falls back to `fallback` when the file is missing or unreadable;
 * save() writes to a .tmp file and moves it over the target, falling back to rename or copy.
 */
class JsonFileStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val fallback: () -> T,
) {
    fun load(): T = runCatching {
        // A read or decode failure, or a decoded null, also falls back.
        if (file.exists()) json.decodeFromString(serializer, file.readText()) else null
    }.getOrNull() ?: fallback()

    fun save(value: T) {
        // Failures are swallowed, so a failed save can leave the previous file in place.
        runCatching {
            file.parentFile?.mkdirs()
            // The temp file sits beside the target so the move stays on one file system, where
            // ATOMIC_MOVE can succeed.
            val tmp = File("${file.path}.tmp")
            tmp.writeText(json.encodeToString(serializer, value))
            val moved = runCatching {
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }
            // If the atomic move fails, try rename, then copy and delete; the copy step is not
            // atomic.
            if (!moved.isSuccess && !tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }
    }
}
