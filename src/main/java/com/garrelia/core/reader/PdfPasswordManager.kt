package com.garrelia.core.reader

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Owns PDF open passwords: caches supplied passwords by content fingerprint
 * in memory and, when asked to, in a persistent [PasswordStore].
 */
object PdfPasswordManager {
    /** Persistence seam for passwords, keyed by file fingerprint. */
    interface PasswordStore {
        fun get(key: String): String?
        fun put(key: String, value: String?)
    }

    /** Thrown when no known password opens the file. */
    class PasswordRequiredException(val source: File) : IOException("This PDF needs a password.")

    /**
     * Volatile so a store set on one thread is seen by lookups on others without taking the lock.
     */
    @Volatile private var store: PasswordStore? = null
    private val memory = HashMap<String, String>()
    /**
     * Per-path cache of computed keys; an entry is reused only while size and modified time both
     * match.
     */
    private val fingerprints = HashMap<String, Known>()

    private data class Known(val size: Long, val modified: Long, val key: String)

    fun setStore(store: PasswordStore?) {
        this.store = store
    }

    /** SHA-256 over size + the first/last 64 KiB; null when the file is unreadable. */
    fun fingerprint(source: File): String? {
        if (!source.isFile) return null
        val size = source.length()
        val modified = source.lastModified()
        synchronized(this) {
            fingerprints[source.path]?.let { known ->
                if (known.size == size && known.modified == modified) return known.key
            }
        }
        // Only the head and tail are hashed, so files that differ just in the middle share a key.
        val chunk = 64 * 1024
        val key = runCatching {
            RandomAccessFile(source, "r").use { file ->
                val digest = MessageDigest.getInstance("SHA-256")
                // Mixing in the size separates files whose hashed head and tail bytes are the
                // same.
                digest.update(size.toString().toByteArray())
                // Digests up to one chunk from the file's current position.
                fun digestChunk() {
                    val bytes = ByteArray(chunk)
                    var read = 0
                    while (read < chunk) {
                        val count = file.read(bytes, read, chunk - read)
                        if (count <= 0) break
                        read += count
                    }
                    digest.update(bytes, 0, read)
                }
                digestChunk()
                if (size > chunk) {
                    // Never seeks before the end of the head chunk. For a 100 KiB file the tail
                    // read starts at 64 KiB and covers 36 KiB, so no byte is hashed twice.
                    file.seek(maxOf(chunk.toLong(), size - chunk))
                    digestChunk()
                }
                // Keeps 16 of the 32 digest bytes, giving a 32-character lowercase hex key.
                digest.digest().take(16).joinToString("") { byte -> "%02x".format(byte) }
            }
        }.getOrNull() ?: return null
        synchronized(this) {
            fingerprints[source.path] = Known(size, modified, key)
        }
        return key
    }

    /**
     * Runs [action] with an empty password first, then with a cached or stored
     * one. Null when the file is unreadable, no password is known, or [action]
     * yields null.
     */
    fun <T : Any> withPassword(source: File, action: (String) -> T?): T? {
        // Trying no password first means files without encryption need no fingerprint or store
        // access.
        action("")?.let { return it }
        val password = lookupPassword(source) ?: return null
        return action(password)
    }

    /** As [withPassword], but a null result throws. */
    fun <T : Any> requirePassword(source: File, action: (String) -> T?): T {
        return withPassword(source, action) ?: throw PasswordRequiredException(source)
    }

    /**
     * Validates [password] against the document (via [verify]), and on success
     * caches it in memory and — when [remember] — in the persistent store.
     * Never caches or stores a password that fails [verify].
     */
    fun storePassword(password: String, source: File, remember: Boolean, verify: (String) -> Boolean): Boolean {
        // Verification runs before fingerprinting, so a wrong password never touches the file
        // cache.
        if (password.isEmpty() || !verify(password)) return false
        val key = fingerprint(source) ?: return false
        synchronized(this) { memory[key] = password }
        // Store failures are swallowed; the in-memory cache still holds the password.
        if (remember) runCatching { store?.put(key, password) }
        return true
    }

    fun hasStoredPassword(source: File): Boolean {
        val key = fingerprint(source) ?: return false
        return runCatching { store?.get(key) }.getOrNull() != null
    }

    /** Clears both the in-memory cache and the persistent store for [source]. */
    fun forgetPassword(source: File) {
        val key = fingerprint(source) ?: return
        synchronized(this) { memory.remove(key) }
        // Null is written to the store to clear the entry.
        runCatching { store?.put(key, null) }
    }

    /** Azw4 sources map to a `.replica.pdf` beside them; anything else is returned as is. */
    fun replicaFile(source: File, format: String): File {
        return if (format.equals("azw4", ignoreCase = true)) {
            File(source.parentFile, "${source.nameWithoutExtension}.replica.pdf")
        } else {
            source
        }
    }

    fun passwordKey(fingerprint: String): String = "pdf-password:$fingerprint"

    /** The cached or stored password for [source], or null. */
    fun lookupPassword(source: File): String? {
        val key = fingerprint(source) ?: return null
        // The in-memory cache wins over the persistent store.
        synchronized(this) { memory[key]?.let { return it } }
        return runCatching { store?.get(key) }.getOrNull()
    }
}
