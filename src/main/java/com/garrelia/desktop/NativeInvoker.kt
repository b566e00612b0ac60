/*
 * Calls native functions through JNA, found by library and function name, and returns the result
 * as a long, int or pointer. Each lookup is cached under the key "lib:name" in a concurrent map,
 * so each pair is resolved once and then shared across threads. subclassWindow turns a callback
 * object into its raw native function address.
 */
package com.garrelia.desktop

import com.sun.jna.CallbackReference
import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap

/**
 * JNA-backed calls into native library functions, looked up by library and function name and
 * cached.
 */
object NativeInvoker : NativeBinding {

    private val functionCache = ConcurrentHashMap<String, Function>()

    private fun lookupFunction(lib: String, name: String): Function =
        functionCache.getOrPut("$lib:$name") {
            NativeLibrary.getInstance(lib).getFunction(name)
        }

    override fun invokeLong(lib: String, name: String, vararg args: Any?): Long =
        lookupFunction(lib, name).invokeLong(arrayOf(*args))

    override fun invokeInt(lib: String, name: String, vararg args: Any?): Int =
        lookupFunction(lib, name).invokeInt(arrayOf(*args))

    override fun invokePointer(lib: String, name: String, vararg args: Any?): Pointer? =
        lookupFunction(lib, name).invokePointer(arrayOf(*args))

    override fun getLastError(): Int = Native.getLastError()

    override fun subclassWindow(proc: Win32WindowProc): Long =
        Pointer.nativeValue(CallbackReference.getFunctionPointer(proc))
}
