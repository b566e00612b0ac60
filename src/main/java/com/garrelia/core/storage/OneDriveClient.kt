/*
 * Implements the drive contract against the Microsoft Graph drive API, turning paths relative to a
 * normalized root into item-addressed URLs. Reads go through http.fetchJson and downloadFile,
 * while uploads and deletes run inside CloudUploader.runChecked tagged with the OneDrive provider.
 * toItem converts each JSON item to a StorageItem and drops entries that have no name or carry a
 * package facet. Listing follows the server's page links until none remain.
 */
package com.garrelia.core.storage

import com.garrelia.core.model.JsonFields
import java.io.File
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Microsoft Graph `/me/drive`.
 */
class OneDriveClient(
    private val http: CloudApiClient,
    rootPath: String = "",
) : CloudDrive {

    private val rootPath = PathUtils.normalize(rootPath)

    /**
     * The root path is joined with the caller's path. An empty result addresses the drive root
     * directly, as "root" or "root/children". Otherwise the colon form is used, so "a b/c" with
     * suffix "children" becomes "root:/a%20b/c:/children".
     */
    private fun buildUrl(path: String, suffix: String = ""): String {
        val combined = PathUtils.join(rootPath, path)
        val base = "https://graph.microsoft.com/v1.0/me/drive/root"
        return if (combined.isEmpty()) {
            if (suffix.isNotEmpty()) "$base/$suffix" else base
        } else {
            val encoded = encodePath(combined)
            if (suffix.isNotEmpty()) "$base:/$encoded:/$suffix" else "$base:/$encoded:"
        }
    }

    private fun toItem(obj: JsonObject, parentPath: String): StorageItem? {
        val name = JsonFields.string(obj, "name") ?: return null
        // Package items are skipped.
        if (obj["package"] != null) return null
        // An item counts as a folder only when the folder facet is present.
        val isFolder = obj["folder"] != null
        return StorageItem(
            name = name,
            path = PathUtils.join(parentPath, name),
            isFolder = isFolder,
            size = TimestampParser.parseLong(obj["size"]),
            modified = TimestampParser.parseTimestamp(obj["lastModifiedDateTime"]),
            // Prefer cTag, fall back to eTag.
            tag = JsonFields.string(obj, "cTag") ?: JsonFields.string(obj, "eTag"),
        )
    }

    override suspend fun listChildren(path: String): List<StorageItem> {
        val items = mutableListOf<StorageItem>()
        // The backslash keeps "$top" literal instead of starting a string template, and 999 asks
        // for large pages.
        var url: String? = buildUrl(path, "children") + "?\$top=999"
        while (url != null) {
            val json = http.fetchJson(Request.Builder().url(url).build(), path)
            for (element in getObjects(json, "value")) {
                // Child paths are built from the caller's relative path, not from rootPath, so
                // they can be passed straight back to this drive.
                val item = toItem(element, PathUtils.normalize(path))
                if (item != null) items.add(item)
            }
            // When the field is absent, the loop ends. When it is present, the returned URL is
            // fetched as it stands.
            url = JsonFields.string(json, "@odata.nextLink")
        }
        return items
    }

    override suspend fun getItem(path: String): StorageItem? {
        val normalized = PathUtils.normalize(path)
        // The root is answered without a request, as a nameless folder.
        if (normalized.isEmpty()) {
            return StorageItem(name = "", path = "", isFolder = true)
        }
        return try {
            val json = http.fetchJson(Request.Builder().url(buildUrl(normalized)).build(), normalized)
            toItem(json, PathUtils.parent(normalized))
        } catch (e: StorageError.NotOnStorageError) {
            null
        }
    }

    /**
     * Downloads into a temporary file and returns that file's bytes.
     */
    override suspend fun readContent(path: String): ByteArray =
        CloudUploader.withTempFileBytes { download(path, it, null) }

    override suspend fun download(path: String, file: File, progress: ((Double) -> Unit)?) {
        http.downloadFile(Request.Builder().url(buildUrl(path, "content")).build(), file, progress)
    }

    override suspend fun upload(bytes: ByteArray, path: String) {
        val request = Request.Builder().url(buildUrl(path, "content"))
            .put(bytes.toRequestBody(octetStreamType))
            .build()

        CloudUploader.runChecked(CloudProvider.oneDrive) {
            http.fetchJson(request, path)
        }
    }

    override suspend fun delete(path: String) {
        val request = Request.Builder().url(buildUrl(path)).delete().build()
        CloudUploader.runChecked(CloudProvider.oneDrive) {
            http.fetchJson(request, path)
        }
    }

    /** Best-effort user identity; null when the request fails. */
    suspend fun getUserName(): String? {
        val json = runCatching {
            http.fetchJson(Request.Builder().url("https://graph.microsoft.com/v1.0/me").build())
        }.getOrNull() ?: return null
        // userPrincipalName is preferred, and displayName is the fallback.
        return JsonFields.string(json, "userPrincipalName") ?: JsonFields.string(json, "displayName")
    }

    companion object {
        /** Percent-encodes each non-empty segment as UTF-8, keeping unreserved and sub-delimiter characters. */
        fun encodePath(path: String): String =
            path.split("/")
                .filter { it.isNotEmpty() }
                .joinToString("/") { it.encodeSegment() }

        private fun String.encodeSegment(): String = buildString {
            for (byte in toByteArray(Charsets.UTF_8)) {
                // Masking makes UTF-8 bytes unsigned (0..255), so "é" (C3 A9) encodes as "%C3%A9"
                // and a space as "%20".
                val value = byte.toInt() and 0xFF
                val isUnreserved = value in 'a'.code..'z'.code ||
                    value in 'A'.code..'Z'.code ||
                    value in '0'.code..'9'.code ||
                    "-._~!$&'()*+,;=@".indexOf(value.toChar()) >= 0
                if (isUnreserved) {
                    append(value.toChar())
                } else {
                    append('%')
                    append("%02X".format(value))
                }
            }
        }
    }
}
