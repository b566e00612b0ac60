package com.garrelia.core.voices

/** A run of text to speak, followed by a pause of [pauseAfter]× the base silence. */
data class Spoken(val text: String, val pauseAfter: Double = 0.0)
