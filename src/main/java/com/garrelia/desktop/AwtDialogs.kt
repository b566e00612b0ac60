/*
 * Creates an ownerless AWT file dialog and applies AppIcons.applyWindowIcons to it before
 * returning it.
 */
package com.garrelia.desktop

import java.awt.FileDialog
import java.awt.Frame

fun createFileDialog(title: String, mode: Int): FileDialog {
    return FileDialog(null as Frame?, title, mode).also(AppIcons::applyWindowIcons)
}
