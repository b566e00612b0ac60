/*
 * Opens a URL in the user's browser, first through the AWT Desktop API and, if that is unsupported
 * or throws, by launching the platform's usual open command. Returns false only when both attempts
 * fail.
 */
package com.garrelia.desktop

import java.awt.Desktop
import java.net.URI

internal object BrowserLauncher {
    fun openUrl(url: String): Boolean {
        val desktopOpened = runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
                true
            } else {
                false
            }
        }.getOrDefault(false)
        // An exception from Desktop, such as a malformed URI, yields false here and falls through
        // to the command.
        if (desktopOpened) return true

        val command = when {
            AppDirectories.isWindows -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            AppDirectories.isMac -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        return runCatching {
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            // True means the process started; its exit status and output are never checked.
            true
        }.getOrDefault(false)
    }
}
