package com.garrelia.core.media

// One subtitle entry: its start and end times plus its text.
data class SubtitleCue(val start: Double, val end: Double, val text: String)
