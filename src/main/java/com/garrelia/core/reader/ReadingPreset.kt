package com.garrelia.core.reader

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A named reading preset: a snapshot of [settings] and, optionally, the
 * [pictures] and [darkPictures] lists.
 *
 * @property settings The reading settings kept by the preset.
 * @property pictures Optional list; `null` when the preset has none.
 * @property darkPictures Optional list; `null` when the preset has none.
 */
@Serializable
data class ReadingPreset(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val settings: ReadingSettings,
    val pictures: List<ReadingTheme>? = null,
    val darkPictures: List<ReadingTheme>? = null,
)
