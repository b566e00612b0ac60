/*
 * A JNA callback with the Win32 window-procedure signature, callable from native code.
 */
package com.garrelia.desktop

import com.sun.jna.Callback
import com.sun.jna.Pointer

interface Win32WindowProc : Callback {
    fun callback(hwnd: Pointer?, message: Int, wParam: Long, lParam: Long): Long
}
