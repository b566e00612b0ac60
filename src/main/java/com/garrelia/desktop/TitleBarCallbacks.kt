package com.garrelia.desktop

/**
 * Window-level callbacks with no arguments and no result (the title bar's buttons and taps).
 */
interface TitleBarCallbacks {
    fun minimize()
    fun maximizeOrRestore()
    fun close()
    fun openWindowMenu()
    fun startDrag()
}
