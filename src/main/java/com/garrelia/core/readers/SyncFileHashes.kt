package com.garrelia.core.readers

import java.io.File
import java.security.MessageDigest

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Caché persistente de hashes SHA-256 por archivo, indexado por su path
 * y su firma natural de contenido (`size` + `lastModified`).
 *
 * El hash solo cambia cuando cambia el archivo, así que lo leemos del disco una
 * vez y reutilizamos el resultado mientras la firma no cambie.
 */
internal class SyncFileHashes(private val file: File) {
    private val mapSerializer = MapSerializer(String.serializer(), Entry.serializer())
    /**
     * A missing or unreadable cache starts empty.
     */
    private val entries: MutableMap<String, Entry> = runCatching {
        ReadersClient.json.decodeFromString(mapSerializer, file.readText()).toMutableMap()
    }.getOrDefault(mutableMapOf())

    /** SHA-256 hex del archivo, reutilizado del caché si su firma no cambió. */
    @Synchronized
    fun fileSha256(file: File): String? {
        if (!file.isFile) return null
        val size = file.length()
        val modified = file.lastModified()
        // A hit needs both size and modification time to match, so a rewrite that keeps both
        // returns the old hash.
        entries[file.path]?.let { cached ->
            if (cached.size == size && cached.modified == modified) return cached.hash
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val ok = runCatching {
            file.inputStream().use { input ->
                val buffer = ByteArray(1 shl 20)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        if (ok.isFailure) return null
        val hex = digest.digest().joinToString("") { byteToHex(it) }
        entries[file.path] = Entry(size, modified, hex)
        // A failed save is ignored: the hash is still returned and the entry survives only in
        // memory.
        runCatching {
            // `this.file` is the cache file; the bare `file` parameter is the file being hashed.
            this.file.parentFile?.mkdirs()
            this.file.writeText(ReadersClient.json.encodeToString(mapSerializer, entries))
        }
        return hex
    }

    /**
     * Negative bytes format as two digits, e.g. -1 gives "ff".
     */
    private fun byteToHex(b: Byte): String = "%02x".format(b)

    @Serializable
    private data class Entry(val size: Long, val modified: Long, val hash: String)
}
