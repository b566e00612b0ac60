package com.garrelia.core.voices

/** Reports a failure of the voice pipeline that has no caller to hand it to. */
object MessageTextFormatter {
    fun reportError(error: Throwable) {
        System.err.println("natural voice: " + VoiceErrors.describeChain(error))
    }
}
