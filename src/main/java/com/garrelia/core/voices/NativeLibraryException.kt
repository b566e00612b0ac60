package com.garrelia.core.voices

/**
 * An on-device speech backend could not load its native library on this machine.
 *
 * The message is shown to the user as it is.
 */
class NativeLibraryException(
    message: String,
    private val dllName: String?,
) : Exception(message)
