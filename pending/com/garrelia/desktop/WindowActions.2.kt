package com.garrelia.desktop

/**
 * Window-level callbacks with no arguments and no result.
 */
interface WindowActions {
    fun onStart()
    fun onStop()
    fun onSelect()
    fun onClear()
    fun onRefresh()
}
