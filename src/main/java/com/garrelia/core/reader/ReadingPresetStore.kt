/*
 * Keeps a list of saved reading presets and one current preset, each persisted as JSON in its own
 * file, with picture files in a per-preset folder. Both values are loaded once at construction.
 * Each change made through setPresets, setCurrent or clearCurrent updates memory, rewrites the
 * matching file and then calls the change listener. The removal paths delete a preset's folder
 * only when that preset is in neither the list nor the current slot.
 */
package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import java.io.File
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class ReadingPresetStore(
    private val presetsFile: File,
    private val presetsDir: File,
    private val currentFile: File,
) {
    private val json = Json { configureJson(this) }

    /**
     * A missing or undecodable file loads as an empty list, because readFile turns any failure
     * into null.
     */
    var presets: List<ReadingPreset> = readFile(presetsFile, ListSerializer(ReadingPreset.serializer())) ?: emptyList()
        private set

    var current: ReadingPreset? = readFile(currentFile, ReadingPreset.serializer())
        private set

    private var onChanged: (() -> Unit)? = null

    fun setOnChanged(listener: (() -> Unit)?) { onChanged = listener }

    private fun <T> readFile(file: File, serializer: KSerializer<T>): T? = runCatching {
        if (!file.exists()) return@runCatching null
        json.decodeFromString(serializer, file.readText())
    }.getOrNull()

    // Writes through a temporary file; a null value deletes the file instead.
    private fun <T> writeFile(file: File, serializer: KSerializer<T>, value: T?) {
        // Any write failure is caught and dropped, so callers get no signal and the in-memory
        // value stays updated.
        runCatching {
            if (value == null) {
                file.delete()
                // This return exits writeFile itself, because runCatching is inline.
                return
            }
            file.parentFile?.mkdirs()
            val tmp = File("${file.path}.tmp")
            tmp.writeText(json.encodeToString(serializer, value))
            // If the rename fails, the content is copied over the target and the temporary file is
            // removed.
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }
    }

    /**
     * Memory is updated before the write, and the listener runs last so that it sees the new list.
     */
    private fun setPresets(newValue: List<ReadingPreset>) {
        presets = newValue
        writeFile(presetsFile, ListSerializer(ReadingPreset.serializer()), newValue)
        onChanged?.invoke()
    }

    // Only letters, digits and '-' of the id are used as the folder name.
    fun presetDir(preset: ReadingPreset): File {
        // For example, an id of "ab-1/../c" becomes the folder "ab-1c".
        val safe = preset.id.filter { it.isLetterOrDigit() || it == '-' }
        return File(presetsDir, safe)
    }

    fun presetFile(preset: ReadingPreset, theme: ReadingTheme, dark: Boolean): File? {
        val registry = if (dark) preset.darkPictures else preset.pictures
        // Returns null unless the theme is registered in the chosen light or dark list and the
        // picture file exists on disk.
        if (registry == null || !registry.contains(theme)) return null
        val file = File(presetDir(preset), PictureUtils.pictureFileName(theme, dark))
        return file.takeIf { it.exists() }
    }

    fun createPreset(
        name: String,
        settings: ReadingSettings,
        pictureFile: File?,
        darkPictureFile: File?,
    ): ReadingPreset? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return null
        val theme = settings.theme

        // A case-insensitive name match replaces that preset in place, keeping its id and its
        // position in the list.
        val existing = presets.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
        val id = existing?.id ?: UUID.randomUUID().toString()
        val base = ReadingPreset(id = id, name = trimmed, settings = settings)
        val dir = presetDir(base)
        // The folder is wiped first so that older pictures do not linger, and it is recreated only
        // when a picture is given.
        dir.deleteRecursively()
        if (pictureFile != null || darkPictureFile != null) dir.mkdirs()
        pictureFile?.copyTo(File(dir, PictureUtils.pictureFileName(theme, false)), overwrite = true)
        darkPictureFile?.copyTo(File(dir, PictureUtils.pictureFileName(theme, true)), overwrite = true)

        val saved = base.copy(
            pictures = if (pictureFile != null) listOf(theme) else null,
            darkPictures = if (darkPictureFile != null) listOf(theme) else null,
        )
        val list = if (existing != null) presets.map { if (it.id == existing.id) saved else it } else presets + saved
        setPresets(list)
        return saved
    }

    private fun createPresetFromBytes(
        record: ThemeArrival.ReceivedRecord,
        name: String,
        transform: (ByteArray) -> ByteArray,
    ): ReadingPreset {
        val theme = record.settings.theme
        val base = ReadingPreset(name = name, settings = record.settings)
        // Pictures pass through transform before being written, and the folder is created only if
        // at least one picture is present.
        val data = record.picture?.let(transform)
        val darkData = record.darkPicture?.let(transform)
        if (data != null || darkData != null) presetDir(base).mkdirs()
        if (data != null) File(presetDir(base), PictureUtils.pictureFileName(theme, false)).writeBytes(data)
        if (darkData != null) File(presetDir(base), PictureUtils.pictureFileName(theme, true)).writeBytes(darkData)
        return base.copy(
            pictures = if (data != null) listOf(theme) else null,
            darkPictures = if (darkData != null) listOf(theme) else null,
        )
    }

    fun importPreset(record: ThemeArrival.ReceivedRecord, transform: (ByteArray) -> ByteArray): ReadingPreset {
        val trimmed = record.name.trim()
        // A blank name falls back to the localized "Received Settings". With "notes" already
        // saved, a record named "Notes" becomes "Notes 2".
        val baseName = if (trimmed.isEmpty()) Localizer.localize("Received Settings") else trimmed
        var name = baseName
        var n = 2
        // Appends a number until no preset has the name, ignoring case.
        while (presets.any { it.name.equals(name, ignoreCase = true) }) name = "$baseName ${n++}"
        val saved = createPresetFromBytes(record, name, transform)
        setPresets(presets + saved)
        return saved
    }

    fun importAndSelect(record: ThemeArrival.ReceivedRecord, transform: (ByteArray) -> ByteArray): ReadingPreset {
        // The result is not added to presets and its name is not deduplicated, and setCurrent may
        // delete the previous current preset's folder.
        val saved = createPresetFromBytes(record, record.name, transform)
        setCurrent(saved)
        return saved
    }

    fun removePreset(preset: ReadingPreset) {
        setPresets(presets.filter { it.id != preset.id })
        // The folder survives while the preset is current, so a later setCurrent or deleteIfUnused
        // can clean it up.
        if (current?.id != preset.id) presetDir(preset).deleteRecursively()
    }

    fun deleteIfUnused(preset: ReadingPreset) {
        if (presets.none { it.id == preset.id } && current?.id != preset.id) {
            presetDir(preset).deleteRecursively()
        }
    }

    private fun setCurrent(newValue: ReadingPreset?) {
        val old = current
        // The old folder is removed only when switching to a different id and the old preset is
        // not in the saved list.
        if (old != null && old.id != newValue?.id) {
            if (presets.none { it.id == old.id }) presetDir(old).deleteRecursively()
        }
        current = newValue
        writeFile(currentFile, ReadingPreset.serializer(), newValue)
        onChanged?.invoke()
    }

    fun clearCurrent(): ReadingPreset? {
        // Unlike setCurrent, this never deletes the cleared preset's folder, and it returns the
        // preset so the caller can still pass it to deleteIfUnused.
        val cleared = current ?: return null
        current = null
        writeFile(currentFile, ReadingPreset.serializer(), null)
        onChanged?.invoke()
        return cleared
    }

    private fun configureJson(builder: JsonBuilder) {
        // Decoding is lenient: unknown keys are ignored, null properties are omitted when
        // encoding, and invalid input values are coerced to their defaults.
        builder.ignoreUnknownKeys = true
        builder.explicitNulls = false
        builder.coerceInputValues = true
    }
}
