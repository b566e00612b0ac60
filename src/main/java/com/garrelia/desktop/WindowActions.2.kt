package com.garrelia.desktop

/**
 * Window-level callbacks with no arguments and no result (the title bar's buttons and taps).
 */
interface ContextMenuCallbacks {
    fun onStart()
    fun onStop()
    fun onSelect()
    fun onClear()
    fun onRefresh()
}
