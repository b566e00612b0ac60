package com.garrelia.desktop

import kotlinx.serialization.Serializable

/** The reader's color theme. */
@Serializable
enum class ReaderTheme { light, sepia, dark }
