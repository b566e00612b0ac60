/*
 * Lists the speech engines a voice can be synthesised by.
 */
package com.garrelia.core.voices

enum class TtsEngine { KOKORO, SUPERTONIC }
