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
    fun invokeLong2(
        libraryName: String,
        functionName: String,
        vararg args: Any,
    ): Long

    fun invokeInt2(
        libraryName: String,
        functionName: String,
        vararg args: Any,
    ): Int

    fun invokePointer2(
        libraryName: String,
        functionName: String,
        vararg args: Any,
    ): Pointer?

    fun getLastError(): Int

    /** Installs [proc] as a window procedure. */
    fun subclassWindow(proc: Win32WindowProc): Long
}
