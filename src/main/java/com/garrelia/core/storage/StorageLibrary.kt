/*
 * Models a saved, serializable storage library and builds it from user input. `create` trims the
 * fields and, for OPDS, resolves the root URL, rejecting anything that is not an http or https URL
 * with a host. It then clears the FTP encryption and server kind for libraries that do not use
 * them. Where no name was given, it fills one from `getDisplayName`. `createCloud` refuses to
 * build without tokens and stores the normalized folder as the address.
 */
package com.garrelia.core.storage

import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.localization.Localizer
import com.garrelia.core.storage.FtpDrive.Encryption
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A saved library setup: which backend to read and the coordinates to reach it.
 */
@Serializable
data class StorageLibrary(
    val id: String = "storage:${UUID.randomUUID()}",
    val name: String,
    val kind: StorageType,
    val address: String,
    val username: String = "",
    val security: ConnectionSecurity = ConnectionSecurity.automatic,
    val ftpEncryption: Encryption = Encryption.none,
    val server: OpdsStorage.Kind? = null,
    val service: CloudProvider? = null,
    val account: String? = null,
) {
    enum class StorageType(val displayName: String) {
        folder("Folder"),
        webDAV("WebDAV"),
        ftp("FTP"),
        cloud("Cloud Service"),
        opds("Kavita, Komga or OPDS");
    }

    /**
     * A readable label for the library: the service and folder for cloud libraries,
     * the last path component for folders, and host plus path otherwise.
     */
    fun getDisplayName(): String {
        if (kind == StorageType.cloud) {
            val service = service?.displayName ?: Localizer.localize("Cloud Service")
            val folder = PathUtils.normalize(address)
            var name = if (folder.isEmpty()) service else "$service/$folder"
            if (account != null) name += " ($account)"
            return name
        }
        if (kind == StorageType.folder) {
            // If decoding throws, for example on a stray "%", the raw address is used.
            // "/Comics%20A/" decodes to "/Comics A/", and trimming the slash leaves the leaf
            // "Comics A"; text before a last colon is dropped too.
            val decoded = runCatching { URLDecoder.decode(address, "UTF-8") }.getOrDefault(address)
            val leaf = decoded.trimEnd('/').substringAfterLast('/').substringAfterLast(':')
            return leaf.ifEmpty { address }
        }
        val uri = runCatching { URI(encodedAddress) }.getOrNull() ?: return address
        val host = uri.host ?: return address
        val path = uri.path?.trimEnd('/') ?: ""
        return "$host$path"
    }

    /**
     * Only spaces are escaped, so other characters that `URI` rejects still make parsing fail.
     */
    val encodedAddress: String get() = address.trim().replace(" ", "%20")

    companion object {
        /** Validates what was entered and builds a library; an empty name defaults to the display name. */
        fun create(
            kind: StorageType,
            name: String,
            address: String,
            username: String,
            security: ConnectionSecurity,
            ftpEncryption: Encryption,
            server: OpdsStorage.Kind?,
        ): StorageLibrary {
            var resolvedAddress = address.trim()
            if (kind == StorageType.opds) {
                val knownKind = server ?: OpdsStorage.Kind.other
                resolvedAddress = OpdsStorage.rootURL(knownKind, resolvedAddress)
                val uri = runCatching { URI(resolvedAddress.replace(" ", "%20")) }.getOrNull()
                val scheme = uri?.scheme?.lowercase(Locale.ROOT)
                // A null scheme is not in the set either, so an address with no scheme is refused
                // here.
                if (scheme !in setOf("http", "https") || uri?.host == null) {
                    throw StorageError.RefusedError(Localizer.localize("Enter the server's address, e.g. https://komga.example.com"))
                }
            }
            val built = StorageLibrary(
                name = name.trim(),
                kind = kind,
                address = resolvedAddress,
                username = username.trim(),
                security = security,
                ftpEncryption = if (kind == StorageType.ftp) ftpEncryption else Encryption.none,
                server = if (kind == StorageType.opds) server ?: OpdsStorage.Kind.other else null,
            )
            // The name is filled after construction because `getDisplayName` reads the trimmed,
            // resolved address and kind of the built library.
            return built.copy(name = built.name.ifEmpty { built.getDisplayName() })
        }

        /** A cloud library from a sign-in and chosen folder. */
        fun createCloud(
            provider: CloudProvider,
            tokens: CloudTokens?,
            account: String?,
            address: String,
            name: String,
        ): StorageLibrary {
            // Checked first, so no library is ever built for a provider that has not been signed
            // into.
            if (tokens == null) {
                throw StorageError.RefusedError(Localizer.localize("Sign in first."))
            }
            val folder = PathUtils.normalize(address)
            val resolvedName = name.trim()
            return StorageLibrary(
                name = resolvedName.ifEmpty {
                    // A folder "Books/Manga" would name the library after its file name, while an
                    // empty folder uses the provider's display name.
                    if (folder.isEmpty()) provider.displayName else PathUtils.fileName(folder)
                },
                kind = StorageType.cloud,
                address = folder,
                service = provider,
                account = account,
            )
        }
    }
}
