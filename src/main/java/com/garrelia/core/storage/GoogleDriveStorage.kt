/*
 * Maps slash-separated paths onto Google Drive file IDs and lists, reads, downloads, uploads and
 * trashes items through the Drive v3 REST API. Each path-based operation first turns its path into
 * an ID with resolveFolderId, which resolves one ancestor at a time and stores every ID it finds
 * in idCache. listChildren and upload also add entries to that cache, and delete removes them.
 * Folder lookups go through queryAllFiles, which follows page tokens to the end. parseEntry turns
 * each JSON record into a StorageItem and drops Google-native types other than folders.
 */
package com.garrelia.core.storage

import com.garrelia.core.model.JsonFields.stringField
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class GoogleDriveStorage(
    private val httpClient: CloudApiClient,
    rootId: String = "root",
) : CloudDrive {
    /**
     * Path-to-ID cache built from rootId. resolveFolderId stops recursing only when this cache
     * returns an ID, so the root path has to be answered here.
     */
    private val idCache = FileIdCache(rootId)

    /** @param path path relative to the root folder ("" for root). */
    suspend fun resolveFolderId(path: String): String {
        val normalized = PathUtils.normalize(path)
        idCache.get(normalized)?.let { return it }
        // Ancestors resolve first: "a/b/c" resolves "a/b", which resolves "a". Each level costs
        // one query the first time and is then cached, so later lookups in the same folders skip
        // those queries.
        val parentId = resolveFolderId(PathUtils.parent(normalized))
        val name = PathUtils.fileName(normalized)
        val query = "name = ${quote(name)} and ${quote(parentId)} in parents and trashed = false"
        val results = queryAllFiles(query)
        // Despite the method's name, this matches plain files as well as folders. It skips
        // Google-native types other than folders, the same rule parseEntry uses. If several
        // entries share the name, the first one returned wins.
        val item = results.firstOrNull { obj ->
            val mime = stringField(obj, "mimeType") ?: return@firstOrNull false
            !mime.startsWith("application/vnd.google-apps.") ||
                mime == "application/vnd.google-apps.folder"
        } ?: throw StorageError.NotOnStorageError(normalized)
        val id = stringField(item, "id") ?: throw StorageError.NotOnStorageError(normalized)
        idCache.put(normalized, id)
        return id
    }

    override suspend fun listChildren(path: String): List<StorageItem> {
        val folderId = resolveFolderId(path)
        val query = "${quote(folderId)} in parents and trashed = false"
        val results = queryAllFiles(query)
        return results.mapNotNull { obj ->
            val item = parseEntry(obj, parentPath = PathUtils.normalize(path))
                ?: return@mapNotNull null
            // Caches each child's ID under its joined path, so a later operation on a listed child
            // needs no query.
            stringField(obj, "id")?.let { idCache.put(item.path, it) }
            item
        }
    }

    override suspend fun getItem(path: String): StorageItem? {
        val normalized = PathUtils.normalize(path)
        // The empty path is the root, which is answered without any request.
        if (normalized.isEmpty()) {
            return StorageItem(path = "", name = "", isFolder = true)
        }
        // Any StorageError during resolution, not only not-found, makes the result null.
        val id = try {
            resolveFolderId(normalized)
        } catch (_: StorageError) {
            return null
        }
        val url = "https://www.googleapis.com/drive/v3/files/$id".toHttpUrl().newBuilder()
            .addQueryParameter(
                "fields",
                "id,name,mimeType,size,modifiedTime,md5Checksum,version"
            )
            .addQueryParameter("supportsAllDrives", "true")
            .build()
        val request = Request.Builder().url(url).build()
        val obj = try {
            httpClient.fetchJson(request, normalized)
        } catch (_: StorageError.NotOnStorageError) {
            return null
        }
        // parseEntry also yields null for Google-native documents, so those report as absent.
        return try {
            parseEntry(obj, parentPath = PathUtils.parent(normalized))
        } catch (_: StorageError.NotOnStorageError) {
            null
        }
    }

    override suspend fun readContent(path: String): ByteArray {
        // Downloads into a temporary file handled by CloudUploader and returns that file's bytes.
        return CloudUploader.withTempFileBytes { tempFile -> download(path, tempFile, null) }
    }

    override suspend fun download(path: String, file: File, progress: ((Double) -> Unit)?) {
        // Works for files too, since resolveFolderId matches any non-native entry.
        val id = resolveFolderId(path)
        val request = Request.Builder()
            .url("https://www.googleapis.com/drive/v3/files/$id?alt=media&supportsAllDrives=true")
            .build()
        httpClient.downloadFile(request, file, progress)
    }

    override suspend fun upload(bytes: ByteArray, path: String) {
        val normalized = PathUtils.normalize(path)
        CloudUploader.runChecked(CloudProvider.googleDrive) {
            // Only not-found is treated as absent. An existing ID takes the PATCH branch, which
            // replaces the content and keeps the same ID. A missing one takes the multipart create
            // branch.
            val existingId = try {
                resolveFolderId(normalized)
            } catch (_: StorageError.NotOnStorageError) {
                null
            }
            if (existingId != null) {
                val request = Request.Builder()
                    .url(
                        "https://www.googleapis.com/upload/drive/v3/files/" +
                            "$existingId?uploadType=media&supportsAllDrives=true"
                    )
                    .patch(bytes.toRequestBody(octetStreamType))
                    .build()
                httpClient.fetchJson(request, normalized)
            } else {
                // The parent folder must already exist. No folders are created here, so a missing
                // parent throws from resolveFolderId.
                val parentId = resolveFolderId(PathUtils.parent(normalized))
                val metadata = jsonObjectOf(
                    "name" to PathUtils.fileName(normalized),
                    "parents" to listOf(parentId)
                )
                val (body, contentType) = CloudUploader.buildMultipartBody(
                    metadata, null, bytes, PathUtils.fileName(normalized)
                )
                val request = Request.Builder()
                    .url(
                        "https://www.googleapis.com/upload/drive/v3/files" +
                            "?uploadType=multipart&supportsAllDrives=true"
                    )
                    .post(body.toRequestBody(contentType.toMediaType()))
                    .build()
                val response = httpClient.fetchJson(request, normalized)
                // Caching the new ID makes the next upload to this path take the update branch
                // instead of creating a second file with the same name.
                stringField(response, "id")?.let { idCache.put(normalized, it) }
            }
        }
    }

    override suspend fun delete(path: String) {
        val normalized = PathUtils.normalize(path)
        CloudUploader.runChecked(CloudProvider.googleDrive) {
            val id = resolveFolderId(normalized)
            val request = Request.Builder()
                .url("https://www.googleapis.com/drive/v3/files/$id?supportsAllDrives=true")
                .patch("""{"trashed":true}""".toRequestBody(jsonMediaType))
                .build()
            httpClient.fetchJson(request, normalized)
            // Runs only after the PATCH succeeds. Without it, the cached ID would keep pointing at
            // the trashed file.
            idCache.remove(normalized)
        }
    }

    suspend fun fetchUserEmail(): String? {
        val request = Request.Builder()
            .url("https://www.googleapis.com/drive/v3/about?fields=user(emailAddress,displayName)")
            .build()
        // Any failure of the request, not only not-found, yields null. displayName is the fallback
        // when no email address is present.
        val about = runCatching { httpClient.fetchJson(request) }.getOrNull() ?: return null
        val user = about["user"] as? JsonObject ?: return null
        return stringField(user, "emailAddress") ?: stringField(user, "displayName")
    }

    companion object QueryQuoter {
        /// Quotes a string for a Drive `q` query (escape backslashes + single quotes).
        fun quote(value: String): String {
            // Backslashes are escaped first so that the ones added before quotes are not doubled
            // again. For example, O'Brien becomes 'O\'Brien', and a\b becomes 'a\\b'.
            val escaped = value.replace("\\", "\\\\").replace("'", "\\'")
            return "'$escaped'"
        }
    }

    private suspend fun queryAllFiles(query: String): List<JsonObject> {
        val collected = mutableListOf<JsonObject>()
        var pageToken: String? = null
        // Runs at least once and repeats while the response carries nextPageToken, asking for up
        // to 1000 entries per page.
        do {
            val url = "https://www.googleapis.com/drive/v3/files".toHttpUrl().newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter(
                    "fields",
                    "nextPageToken,files(id,name,mimeType,size,modifiedTime,md5Checksum,version)"
                )
                .addQueryParameter("pageSize", "1000")
                .addQueryParameter("supportsAllDrives", "true")
                .addQueryParameter("includeItemsFromAllDrives", "true")
            // url is still a builder here, so the token is added only on pages after the first.
            pageToken?.let { url.addQueryParameter("pageToken", it) }
            val request = Request.Builder().url(url.build()).build()
            val json = httpClient.fetchJson(request)
            collected += getObjects(json, "files")
            pageToken = stringField(json, "nextPageToken")
        } while (pageToken != null)
        return collected
    }

    /**
     * Returns null when name or mimeType is missing. Paths are joined from parentPath and the
     * returned name, not from the caller's path. The tag prefers md5Checksum and falls back to the
     * version value.
     */
    private fun parseEntry(obj: JsonObject, parentPath: String): StorageItem? {
        val name = stringField(obj, "name") ?: return null
        val mime = stringField(obj, "mimeType") ?: return null
        val isFolder = mime == "application/vnd.google-apps.folder"
        if (!isFolder && mime.startsWith("application/vnd.google-apps.")) return null
        return StorageItem(
            name = name,
            path = PathUtils.join(parentPath, name),
            isFolder = isFolder,
            size = TimestampParser.parseLong(obj["size"]),
            modified = TimestampParser.parseTimestamp(obj["modifiedTime"]),
            tag = stringField(obj, "md5Checksum")
                ?: (obj["version"] as? JsonPrimitive)?.contentOrNull
        )
    }
}
