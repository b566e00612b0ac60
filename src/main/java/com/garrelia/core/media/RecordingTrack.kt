package com.garrelia.core.media

import java.io.File

/** One audio file of a recording, with its name and optional title. */
data class RecordingTrack(val file: File?, val name: String, val title: String?)
