/*
 * Maps slash-separated paths onto Box item ids and lists, reads, downloads, uploads and deletes
 * through the shared CloudApiClient. Ids are learned lazily: resolving an uncached path lists its
 * parent folder, and listing stores each child's id in the cache. Upload and delete then update or
 * drop the cached id, and getItem, readContent and upload are built on resolveId, listChildren and
 * download.
 */
package com.garrelia.core.storage

import com.garrelia.core.model.stringField
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BoxStorage(private val client: CloudApiClient, rootId: String = "0") : CloudDrive {
    /**
     * Path-to-id map that resolveId reads and listChildren, upload and delete write.
     */
    private val cache = FileIdCache(rootId)

    // Box pages folder listings; request pages until total_count is reached or a page comes back empty.
    private suspend fun fetchFolderItems(folderId: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        var offset = 0
        while (true) {
            val url = "https://api.box.com/2.0/folders/$folderId/items".toHttpUrl().newBuilder()
                .addQueryParameter("fields", "id,type,name,size,modified_at,etag,sha1")
                .addQueryParameter("limit", "1000")
                .addQueryParameter("offset", offset.toString())
                .build()
            val req = Request.Builder().url(url).build()
            val json = client.fetchJson(req)
            val entries = getObjects(json, "entries"); out.addAll(entries)
            // Without total_count, total falls back to the count gathered so far, which equals
            // offset after the increment, so the loop stops after one page.
            val total = (json["total_count"] as? JsonPrimitive)?.intOrNull ?: out.size
            offset += entries.size
            if (entries.isEmpty() || offset >= total) break
        }
        return out
    }

    private fun toEntry(json: JsonObject, parentPath: String): StorageItem? {
        val name = json.stringField("name") ?: return null
        val type = json.stringField("type") ?: return null
        // Web links are dropped, so they never appear in listings or in the cache.
        if (type == "web_link") return null
        val path = PathUtils.join(parentPath, name)
        return StorageItem(name, path, type == "folder",
            size = TimestampParser.parseLong(json["size"]), modified = TimestampParser.parseTimestamp(json["modified_at"]),
            tag = json.stringField("sha1") ?: json.stringField("etag"))
    }

    suspend fun resolveId(path: String): String {
        // On a miss, listing the parent caches all its siblings; listChildren calls resolveId on
        // that parent, so misses recurse upward until a cached ancestor is reached.
        val target = PathUtils.normalize(path); cache.get(target)?.let { return it }
        listChildren(PathUtils.parent(target))
        // Still missing after the parent listing means no such child exists.
        return cache.get(target) ?: throw StorageError.NotOnStorageError(target)
    }

    override suspend fun listChildren(path: String): List<StorageItem> {
        val id = resolveId(path); val out = mutableListOf<StorageItem>()
        for (json in fetchFolderItems(id)) {
            // Child paths are joined onto the normalized parent so they match the keys resolveId
            // looks up; entries without an id are returned but not cached.
            val entry = toEntry(json, PathUtils.normalize(path)) ?: continue
            json.stringField("id")?.let { cache.put(entry.path, it) }; out.add(entry)
        }
        return out
    }

    override suspend fun getItem(path: String): StorageItem? {
        val target = PathUtils.normalize(path)
        if (target.isEmpty()) return StorageItem("", "", true)
        // resolveId serves as the existence check, and any StorageError yields null; the parent is
        // then listed again and matched case-insensitively.
        try { resolveId(target) } catch (_: StorageError) { return null }
        return listChildren(PathUtils.parent(target))
            .firstOrNull { it.path.lowercase(Locale.ROOT) == target.lowercase(Locale.ROOT) }
    }

    override suspend fun readContent(path: String): ByteArray = CloudUploader.withTempFileBytes { file -> download(path, file, null) }

    override suspend fun download(path: String, file: File, onProgress: ((Double) -> Unit)?) {
        val id = resolveId(path)
        val req = Request.Builder().url("https://api.box.com/2.0/files/$id/content").build()
        client.downloadFile(req, file, onProgress)
    }

    override suspend fun upload(data: ByteArray, path: String): Unit = CloudUploader.runChecked(CloudProvider.box) {
        val target = PathUtils.normalize(path)
        // Only NotOnStorageError marks a new file; other failures propagate.
        val existingId = try { resolveId(target) } catch (_: StorageError.NotOnStorageError) { null }
        val parentId = resolveId(PathUtils.parent(target))
        // A new file needs its name and parent id, while an existing file gets empty attributes
        // and a new version posted to its content endpoint.
        val attrs = if (existingId == null) {
            jsonObjectOf("name" to PathUtils.fileName(target), "parent" to mapOf("id" to parentId))
        } else JsonObject(emptyMap())
        val (body, contentType) = CloudUploader.buildMultipartBody(attrs, "attributes", data, PathUtils.fileName(target))
        val url = if (existingId != null) "https://upload.box.com/api/2.0/files/$existingId/content"
                  else "https://upload.box.com/api/2.0/files/content"
        val req = Request.Builder().url(url)
            .post(body.toRequestBody(contentType.toMediaType())).build()
        val json = client.fetchJson(req, target)
        // The id from the first returned entry is cached so later calls skip the lookup.
        getObjects(json, "entries").firstOrNull()?.stringField("id")?.let { cache.put(target, it) }
    }

    override suspend fun delete(path: String) {
        CloudUploader.runChecked(CloudProvider.box) {
            val target = PathUtils.normalize(path); val id = resolveId(target)
            val req = Request.Builder().url("https://api.box.com/2.0/files/$id").delete().build()
            client.fetchJson(req, target)
            // Runs only after the delete request succeeds; if fetchJson throws, the cached id
            // stays.
            cache.remove(target)
        }
    }

    suspend fun getCurrentUser(): String? {
        val json = runCatching {
            client.fetchJson(Request.Builder().url("https://api.box.com/2.0/users/me").build())
        }.getOrNull() ?: return null
        return json.stringField("login") ?: json.stringField("name")
    }
}
