/*
 * Implements the cloud drive interface over the Dropbox HTTP API, with every path scoped under one
 * base folder. Caller paths go out through toApiPath, and entries come back through parseEntry,
 * which strips the base folder again with toRelativePath. Metadata calls send a JSON body to the
 * api host through postApi. Content transfers go to the content host, with their arguments in the
 * Dropbox-API-Arg header. Uploads and deletes run inside CloudUploader.runChecked.
 */
package com.garrelia.core.storage

import com.garrelia.core.model.stringField
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DropboxStorage(
    private val client: CloudApiClient,
    path: String = "",
) : CloudDrive {

    /**
     * Normalized once here and shared by both path conversions, so the two directions agree on the
     * same prefix.
     */
    private val folderPath: String = PathUtils.normalize(path)

    private fun toApiPath(path: String): String {
        val joined = PathUtils.join(folderPath, path)
        // The root becomes an empty string rather than "/", which is the form Dropbox accepts for
        // its root; any other path gains a leading slash.
        return if (joined.isEmpty()) "" else "/" + joined
    }

    /**
     * Prefix matching ignores case, so a server path spelled in a different case still maps back.
     * With folderPath "Notes", the path "notes/a.txt" gives "a.txt" and "notes" gives "". Paths
     * outside the folder come back unchanged.
     */
    private fun toRelativePath(path: String): String {
        val normalized = PathUtils.normalize(path)
        if (folderPath.isEmpty()) return normalized
        if (normalized.lowercase() == folderPath.lowercase()) return ""
        if (normalized.lowercase().startsWith(folderPath.lowercase() + "/")) {
            return normalized.substring(folderPath.length + 1)
        }
        return normalized
    }

    private suspend fun postApi(endpoint: String, body: JsonObject, path: String): JsonObject {
        val request = Request.Builder()
            .url("https://api.dropboxapi.com/2/$endpoint")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        // The caller's relative path is passed to fetchJson along with the request.
        return client.fetchJson(request, path)
    }

    override suspend fun listChildren(path: String): List<StorageItem> {
        val items = mutableListOf<StorageItem>()

        var response = postApi(
            "files/list_folder",
            jsonObjectOf(
                "path" to toApiPath(path),
                "recursive" to false,
                "limit" to 2000,
            ),
            path,
        )

        // parseEntry returns null for deleted or incomplete entries, and mapNotNull drops them.
        items.addAll(getObjects(response, "entries").mapNotNull { parseEntry(it) })

        while ((response["has_more"] as? JsonPrimitive)?.booleanOrNull == true) {
            // A page that reports more entries but carries no cursor ends paging, and the entries
            // gathered so far are returned.
            val cursor = response.stringField("cursor") ?: break
            response = postApi(
                "files/list_folder/continue",
                jsonObjectOf("cursor" to cursor),
                path,
            )
            items.addAll(getObjects(response, "entries").mapNotNull { parseEntry(it) })
        }

        return items
    }

    override suspend fun getItem(path: String): StorageItem? {
        val apiPath = toApiPath(path)
        // The root has no metadata to fetch, so a folder item is built locally.
        if (apiPath.isEmpty()) return StorageItem("", "", isFolder = true)

        return try {
            val response = postApi(
                "files/get_metadata",
                jsonObjectOf("path" to toApiPath(path)),
                path,
            )
            parseEntry(response)
        } catch (_: StorageError.NotOnStorageError) {
            null
        }
    }

    override suspend fun readContent(path: String): ByteArray {
        // The streaming download is reused through a temporary file. The finally block removes
        // that file even when the download throws.
        val tempFile = File.createTempFile("cloud", ".part")
        return try {
            download(path, tempFile, null)
            tempFile.readBytes()
        } finally {
            tempFile.delete()
        }
    }

    override suspend fun download(
        path: String,
        file: File,
        onProgress: ((Double) -> Unit)?,
    ) {
        client.downloadFile(buildDownloadRequest(path), file, onProgress)
    }

    private fun buildDownloadRequest(path: String): Request =
        Request.Builder()
            .url("https://content.dropboxapi.com/2/files/download")
            .header(
                "Dropbox-API-Arg",
                encodeDropboxApiArg(mapOf("path" to toApiPath(path))),
            )
            .post(ByteArray(0).toRequestBody())
            .build()

    override suspend fun upload(bytes: ByteArray, path: String) {
        val request = Request.Builder()
            .url("https://content.dropboxapi.com/2/files/upload")
            .header(
                "Dropbox-API-Arg",
                encodeDropboxApiArg(
                    mapOf(
                        "path" to toApiPath(path),
                        "mode" to "overwrite",
                    )
                ),
            )
            .post(bytes.toRequestBody(octetStreamType))
            .build()
        CloudUploader.runChecked(CloudProvider.dropbox) {
            client.fetchJson(request, path)
        }
    }

    override suspend fun delete(path: String) {
        CloudUploader.runChecked(CloudProvider.dropbox) {
            postApi(
                "files/delete_v2",
                jsonObjectOf("path" to toApiPath(path)),
                path,
            )
        }
    }

    suspend fun getAccountName(): String? {
        val request = Request.Builder()
            .url("https://api.dropboxapi.com/2/users/get_current_account")
            .post(ByteArray(0).toRequestBody())
            .build()
        // Any failure of the request gives null rather than an exception.
        val response = runCatching { client.fetchJson(request) }.getOrNull() ?: return null
        val email = response.stringField("email")
        // The email is preferred, and the display name inside the nested name object is the
        // fallback.
        if (email != null) return email
        return (response["name"] as? JsonObject)?.stringField("display_name")
    }

    private fun parseEntry(obj: JsonObject): StorageItem? {
        val name = obj.stringField("name") ?: return null
        val tag = obj.stringField(".tag") ?: return null
        // Listings can include entries tagged as deleted; these are not returned as items.
        if (tag == "deleted") return null

        // The display path keeps the user's casing. The lowercase path and then the bare name are
        // used only when it is absent.
        val path = obj.stringField("path_display") ?: obj.stringField("path_lower") ?: name
        return StorageItem(
            name = name,
            path = toRelativePath(path),
            isFolder = tag == "folder",
            size = TimestampParser.parseLong(obj["size"]),
            modified = TimestampParser.parseTimestamp(obj["server_modified"]),
            tag = obj.stringField("content_hash") ?: obj.stringField("rev"),
        )
    }

    companion object {
        /**
         * Encodes the map as a JSON object for the `Dropbox-API-Arg` header value,
         * escaping every non-ASCII character as a `\uXXXX` sequence.
         */
        fun encodeDropboxApiArg(argument: Map<String, String>): String {
            // Sorting the keys makes the header text the same for equal maps.
            val json = JsonObject(argument.toSortedMap().mapValues { JsonPrimitive(it.value) })
            val raw = json.toString()
            val sb = StringBuilder(raw.length)
            for (ch in raw) {
                if (ch.code < 0x80) {
                    sb.append(ch)
                } else {
                    sb.append("\\u%04x".format(ch.code))
                }
            }
            return sb.toString()
        }
    }
}
