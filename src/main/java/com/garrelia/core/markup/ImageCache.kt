/*
 * Keeps image bytes on disk under content-hash names and converts markup pages between images
 * embedded as base64 "data" and images referenced by "file". externalizeImages decodes each
 * embedded image, stores it through save and records the returned name. inlineImages reads each
 * referenced file through load and embeds it again. load keeps recent reads in an in-memory cache
 * under the instance lock. externalizeImages returns the page untouched when no image has data,
 * and inlineImages does so when there are no images.
 */
package com.garrelia.core.markup

import com.garrelia.core.model.JsonFields.withFields
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ImageCache(private val folder: File) {

    private val cache = LruByteCache()

    fun save(bytes: ByteArray, fileExtension: String): String? {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hex = digest.joinToString("") { "%02x".format(it) }
        val rawExt = fileExtension.lowercase()
        // Extensions are lowercased, and unknown ones are stored as jpg, so "PNG" becomes png and
        // "tiff" becomes jpg.
        val ext = if (rawExt in setOf("jpg", "jpeg", "png", "heic", "gif", "webp")) rawExt else "jpg"
        val name = "$hex.$ext"
        val target = File(folder, name)
        // Identical bytes always hash to the same name, so an existing file is reused without
        // writing it again.
        if (!target.exists()) {
            folder.mkdirs()
            // The scratch file is written first and then renamed. Its name starts with a dot,
            // which isSafeFileName rejects, so load never serves a partial file.
            val scratch = File(folder, ".$name.part")
            val result = runCatching {
                scratch.writeBytes(bytes)
                scratch.renameTo(target)
            }.getOrNull()
            // renameTo reports failure by returning false rather than by throwing, so the target's
            // existence is checked as well.
            if (result == null || !target.exists()) return null
        }
        return name
    }

    @Synchronized
    fun load(name: String): ByteArray? {
        if (!ImageInliner.isSafeFileName(name)) return null
        cache[name]?.let { return it }
        val file = File(folder, name)
        val data = runCatching {
            if (file.isFile) file.readBytes() else null
        }.getOrNull() ?: return null
        // Files of 4,000,000 bytes or more are returned but not cached.
        if (data.size < 4_000_000) cache[name] = data
        return data
    }

    companion object ImageInliner {
        fun externalizeImages(m: MarkupPage, imageCache: ImageCache): MarkupPage {
            if (m.rawImages.none { it["data"] != null }) return m
            val rewritten = m.rawImages.map { image ->
                val b64 = JsonReader.getString(image, "data")
                val bytes = b64?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
                    ?: return@map image.withFields("data" to null)
                val file = JsonReader.getString(image, "file")
                val ext = file?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() } ?: "jpg"
                val fileName = imageCache.save(bytes, ext)
                    ?: return@map image
                image.withFields("file" to JsonPrimitive(fileName), "data" to null)
            }
            val mutableMap = LinkedHashMap<String, JsonElement>(m.jsonObject)
            mutableMap["images"] = JsonArray(rewritten)
            return MarkupPage(JsonObject(mutableMap))
        }

        fun inlineImages(m: MarkupPage, imageCache: ImageCache): MarkupPage {
            if (m.rawImages.isEmpty()) return m
            val rewritten = m.rawImages.map { image ->
                if (image["data"] != null) return@map image
                val file = JsonReader.getString(image, "file")
                val bytes = file?.let { imageCache.load(it) }
                // Files over 8 MiB stay as file references.
                val summary = bytes?.takeIf { it.size <= 8 * 1024 * 1024 }
                    ?: return@map image
                image.withFields(
                    "data" to JsonPrimitive(Base64.getEncoder().encodeToString(summary))
                )
            }
            val mutableMap = LinkedHashMap<String, JsonElement>(m.jsonObject)
            mutableMap["images"] = JsonArray(rewritten)
            return MarkupPage(JsonObject(mutableMap))
        }

        fun isSafeFileName(s: String): Boolean =
            s.isNotEmpty() && s.length < 100 && s.all { it.isLetterOrDigit() || it == '.' } && !s.startsWith(".")
    }
}
