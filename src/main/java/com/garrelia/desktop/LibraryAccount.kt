package com.garrelia.desktop

import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.sync.SnapshotStore
import kotlinx.serialization.Serializable
import java.net.URI

@Serializable
data class LibraryAccount(
    val id: String,
    val server: String,
    val username: String,
    val kind: Kind? = null,
    val calibreLibrary: String? = null,
    /** Human‑readable library name; a UI label only, never part of [id]. */
    val libraryName: String? = null,
    val security: ConnectionSecurity = ConnectionSecurity.automatic,
) {
    @Serializable
    enum class Kind { calibreWeb, calibreServer }

    /**
     * Builds an account whose id is derived from the server, the username and,
     * when given, the Calibre library.
     */
    companion object {
        fun create(
            server: String,
            username: String,
            security: ConnectionSecurity = ConnectionSecurity.automatic,
            calibreLibrary: String? = null,
        ): LibraryAccount {
            // Qualifying with the library gives each library on the same server and user its own
            // id.
            val label = if (calibreLibrary != null) "$username@$calibreLibrary" else username
            return LibraryAccount(
                id = SnapshotStore.IdentityHasher.hash(server, label),
                server = server,
                username = username,
                kind = calibreLibrary?.let { Kind.calibreServer },
                calibreLibrary = calibreLibrary,
                security = security,
            )
        }
    }

    /** Username, qualified with the Calibre library when the id was derived from it. */
    val accountLabel: String
        get() = if (calibreLibrary != null && id != SnapshotStore.IdentityHasher.hash(server, username)) {
            "$username@$calibreLibrary"
        } else {
            // An account that has a library but whose id was hashed from the bare username keeps
            // the plain username, so the label matches its id.
            username
        }

    /**
     * Readable row title: `host[:port][/path] (username) – Library`.
     * Drops scheme and userinfo; falls back to the raw server string when
     * it has no parsable host. The library suffix is a UI label only.
     */
    val displayTitle: String
        get() {
            // An unparsable server, or one without a host such as a bare name, falls back to the
            // raw string.
            val uri = runCatching { URI(server) }.getOrNull()
            val host = uri?.host ?: server
            // URI reports -1 when no port is given, so only explicit ports are shown.
            val port = uri?.port?.takeIf { it > 0 }?.let { ":$it" } ?: ""
            // Trimming slashes makes a root path "/" empty, so no trailing slash appears.
            val path = uri?.takeIf { it.host != null }?.path?.trim('/')
            var base = when {
                path.isNullOrEmpty() -> host + port
                else -> "$host$port/$path"
            }
            if (username.isNotEmpty()) base += " ($username)"
            if (!libraryName.isNullOrEmpty()) base += " – $libraryName"
            return base
        }
}
