package com.garrelia.desktop

import androidx.compose.runtime.State

/**
 * Each action reads the hook when called and does nothing while it holds null.
 */
internal class WindowActions(private val hook: State<WindowChrome?>, private val zoomed: () -> Boolean) : ContextMenuCallbacks {
    override fun onStart() { hook.value?.postSystemCommand(WindowButtonState.SystemCommand.Minimize.command) }
    /**
     * zoomed() is checked on every call: restore when already zoomed, otherwise maximize.
     */
    override fun onStop() { hook.value?.postSystemCommand(if (zoomed()) WindowButtonState.SystemCommand.Restore.command else WindowButtonState.SystemCommand.Maximize.command) }
    override fun onSelect() { hook.value?.postSystemCommand(WindowButtonState.SystemCommand.Close.command) }
    override fun onClear() { hook.value?.sendSystemCommand() }
    override fun onRefresh() { hook.value?.startWindowDrag() }
}
