package com.garrelia.desktop

import com.sun.jna.Pointer

/**
 * The native calls the app makes through JNA, behind an interface.
 */
interface NativeBinding {
    /**
     * The three invoke variants take the same library, function and argument parameters and differ
     * only in return type.
     */
    fun invokeLong(
        libraryName: String,
        functionName: String,
        vararg args: Any?,
    ): Long

    fun invokeInt(
        libraryName: String,
        functionName: String,
        vararg args: Any?,
    ): Int

    fun invokePointer(
        libraryName: String,
        functionName: String,
        vararg args: Any?,
    ): Pointer?

    fun getLastError(): Int

    /** Installs [proc] as a window procedure. */
    fun subclassWindow(proc: Win32WindowProc): Long
}
