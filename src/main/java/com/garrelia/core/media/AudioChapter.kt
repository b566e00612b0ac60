/*
 * Holds one chapter of audio: a title that may be null and a start position stored as a Double.
 */
package com.garrelia.core.media

data class AudioChapter(val title: String?, val start: Double)
