package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.garrelia.core.reader.ThemeArrival
import com.garrelia.core.reader.ReadingSettings
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.reader.ReadingPreset
import com.garrelia.core.reader.ReadingPresetStore
import com.garrelia.core.reader.ReadingTheme
import java.io.File

class PresetStore(
    file: File,
    folder: File,
    nextBookFile: File,
) {
    val reader = ReadingPresetStore(
        presetsFile = file,
        presetsDir = folder,
        currentFile = nextBookFile,
    )

    var presets by mutableStateOf(reader.presets)
        private set
    var selectedPreset by mutableStateOf(reader.current)
        private set

    init {
        // Mirrors every store change into Compose state so the UI recomposes; without this,
        // presets and selectedPreset keep the values read at construction.
        reader.setOnChanged {
            presets = reader.presets
            selectedPreset = reader.current
        }
    }

    fun presetFile(preset: ReadingPreset, theme: ReadingTheme, dark: Boolean): File? {
        return reader.presetFile(preset = preset, theme = theme, dark = dark)
    }

    /** The settings kept for the next book opened, or null. */
    val pendingPreset: ReadingPreset? get() = selectedPreset

    /** Saves the settings of a themes file among the saved settings. */
    fun save(record: ThemeArrival.ReceivedRecord): ReadingPreset = reader.importPreset(record, ::pictureBytes)

    /** Keeps the settings of a themes file for the next book opened. */
    fun setPending(record: ThemeArrival.ReceivedRecord): ReadingPreset = reader.importAndSelect(record, ::pictureBytes)

    /** Forgets the settings kept for the next book, once that book has them. */
    fun clearPending(preset: ReadingPreset) {
        reader.clearCurrent()
        reader.deleteIfUnused(preset)
    }

    /** Saves [settings] under [name], with the pictures of its theme; null for a blank name. */
    fun create(name: String, settings: ReadingSettings, picture: File?, darkPicture: File?): ReadingPreset? =
        reader.createPreset(name, settings, picture, darkPicture)

    fun remove(preset: ReadingPreset) = reader.removePreset(preset)

    // Pictures are kept as the reader's backgrounds are: scaled down and as JPEG.
    private fun pictureBytes(bytes: ByteArray): ByteArray = resizeToJpeg(bytes) ?: bytes
}
