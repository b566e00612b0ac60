package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.reader.ReadingPreset
import com.garrelia.core.reader.ReadingPresetStore
import com.garrelia.core.reader.ReadingTheme
import java.io.File

class PresetStore(
    file: File,
    folder: File,
) {
    val reader = ReadingPresetStore(
        file = file,
        folder = folder,
        globalThemeFile = File(file.parentFile, "next-book-theme.json"),
    )

    var presets by mutableStateOf(reader.presets)
        private set
    var selectedPreset by mutableStateOf(reader.current)
        private set

    init {
        // Mirrors every store change into Compose state so the UI recomposes; without this,
        // presets and selectedPreset keep the values read at construction.
        reader.onChanged = {
            presets = reader.presets
            selectedPreset = reader.current
        }
    }

    fun presetFile(preset: ReadingPreset, theme: ReadingTheme, forPhone: Boolean): File {
        return reader.presetFile(preset = preset, theme = theme, forPhone = forPhone)
    }
}
