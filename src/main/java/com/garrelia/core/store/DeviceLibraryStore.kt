package com.garrelia.core.store

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/** On-device libraries, persisted as JSON to the given file. */
class DeviceLibraryStore(private val file: File) {
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * A missing, unreadable or malformed file starts the store empty, and the next save overwrites
   * it.
   */
  private var libraries: List<DeviceLibrary> =
    runCatching { json.decodeFromString(ListSerializer(DeviceLibrary.serializer()), file.readText()) }
      .getOrDefault(listOf())

  fun getLibraries(): List<DeviceLibrary> {
    return libraries
  }

  private fun save() {
    file.parentFile?.mkdirs()
    file.writeText(json.encodeToString(ListSerializer(DeviceLibrary.serializer()), libraries))
  }

  /** Adds a library, de-duplicating the name (appending " 2", " 3", ... if needed). */
  fun addLibrary(name: String): DeviceLibrary {
    val trimmed = name.trim()
    val base = if (trimmed.isEmpty()) Localizer.localize("Library") else trimmed
    // Names compare case-insensitively, and the base local label is reserved so no library can
    // share it.
    val taken = (libraries.map { it.name.lowercase() } + Localizer.localize("Local Library").lowercase()).toSet()
    var candidate = base
    var n = 2
    // E.g. with "Books" and "Books 2" taken, "Books" becomes "Books 3".
    while (candidate.lowercase() in taken) {
      candidate = "$base $n"
      n++
    }
    val library = DeviceLibrary(UUID.randomUUID().toString().lowercase(), candidate)
    // A new list is assigned, so lists already returned by getLibraries stay unchanged.
    libraries = libraries + library
    save()
    return library
  }

  fun removeLibrary(id: String) {
    libraries = libraries.filter { it.id != id }
    save()
  }

  /** The device library a record belongs to, or null if it isn't a device-local record. */
  fun libraryOf(record: BookRecord): DeviceLibrary? {
    return findLocal(record.libraryID)
  }

  /** The device library matching a `"local:<id>"` library key, or null. */
  fun findLocal(key: String?): DeviceLibrary? {
    if (key == null || !key.startsWith("local:")) {
      return null
    }
    val id = key.removePrefix("local:")
    return libraries.firstOrNull { it.id == id }
  }

  /** Whether `record` belongs to the given `"local:<id>"` library key. */
  fun belongsTo(key: String, record: BookRecord): Boolean {
    if (!record.isLocal) {
      return false
    }
    // A local record with no matching library falls back to the bare "local:" key, which is the
    // base local library.
    return (libraryOf(record)?.localKey ?: "local:") == key
  }

  /** Display name for a `"local:<id>"` key, falling back to the base local-library label. */
  fun getLibraryName(key: String?): String {
    return findLocal(key)?.name ?: Localizer.localize("Local Library")
  }
}
