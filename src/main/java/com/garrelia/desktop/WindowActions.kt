/*
 * Carries out the title-bar actions by forwarding each one to the WindowChrome currently held in
 * hook; while hook holds null, every action does nothing.
 */
package com.garrelia.desktop

import androidx.compose.runtime.State

internal class WindowActions(private val hook: State<WindowChrome?>, private val zoomed: () -> Boolean) : TitleBarCallbacks {
    override fun minimize() { hook.value?.postSystemCommand(WindowButtonState.SystemCommand.Minimize.command) }
    /**
     * zoomed is read at click time: a zoomed window is restored, and any other window is
     * maximized.
     */
    override fun maximizeOrRestore() { hook.value?.postSystemCommand(if (zoomed()) WindowButtonState.SystemCommand.Restore.command else WindowButtonState.SystemCommand.Maximize.command) }
    override fun close() { hook.value?.postSystemCommand(WindowButtonState.SystemCommand.Close.command) }
    override fun openWindowMenu() { hook.value?.sendSystemCommand() }
    override fun startDrag() { hook.value?.startWindowDrag() }
}
