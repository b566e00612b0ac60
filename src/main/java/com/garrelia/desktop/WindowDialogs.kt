/*
 * Routes files and text that reach a window, by drag and drop or by the desktop's open-file
 * requests, to caller callbacks. registerDropTargets attaches one shared DropHandler to the
 * window, its content pane and that pane's current direct children, and installs an open-file
 * handler where the platform supports it. Callbacks run later on the AWT event queue, not inside
 * the drop or desktop event. Each registration is wrapped in runCatching so that one failure does
 * not stop the rest.
 */
package com.garrelia.desktop

import java.awt.Desktop
import java.awt.EventQueue
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.desktop.OpenFilesEvent
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import javax.swing.RootPaneContainer

object WindowDialogs {
    fun registerDropTargets(window: Window, textCallback: (String) -> Boolean, fileCallback: (List<File>) -> Unit) {
        val fileFlavor = DataFlavor.javaFileListFlavor
        val textFlavor = DataFlavor.stringFlavor
        val handler = DropHandler(fileFlavor, textFlavor, fileCallback, textCallback)
        runCatching {
            DropTarget(window, DnDConstants.ACTION_COPY, handler, true)
        }
        val rootPane = (window as? RootPaneContainer)?.contentPane
        if (rootPane != null) {
            runCatching {
                DropTarget(rootPane, DnDConstants.ACTION_COPY, handler, true)
            }
            // Only the children present at this call get drop targets; components added later get
            // none of their own.
            rootPane.components.forEach { component ->
                runCatching {
                    DropTarget(component, DnDConstants.ACTION_COPY, handler, true)
                }
            }
        }

        runCatching {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                // The files from each desktop open request are delivered through openFilesLater on
                // the event queue.
                desktop.setOpenFileHandler { openFilesLater(fileCallback, it) }
            }
        }
    }

    private fun openFilesLater(fileCallback: (List<File>) -> Unit, event: OpenFilesEvent) {
        EventQueue.invokeLater { fileCallback(event.files) }
    }

    private class DropHandler(
        private val fileFlavor: DataFlavor,
        private val textFlavor: DataFlavor,
        private val fileCallback: (List<File>) -> Unit,
        private val textCallback: (String) -> Boolean,
    ) : DropTargetAdapter() {
        override fun dragEnter(e: DropTargetDragEvent) {
            // A drag is accepted as a copy whenever the file-list flavor or the string flavor is
            // offered.
            if (e.isDataFlavorSupported(fileFlavor) || e.isDataFlavorSupported(textFlavor)) {
                e.acceptDrag(DnDConstants.ACTION_COPY)
            } else {
                e.rejectDrag()
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun drop(e: DropTargetDropEvent) {
            // When both flavors are offered, the file list wins over text.
            when {
                e.isDataFlavorSupported(fileFlavor) -> {
                    e.acceptDrop(DnDConstants.ACTION_COPY)
                    // A failed transfer or a wrong data type becomes an empty list. The drop is
                    // then reported as unsuccessful and the callback is skipped.
                    val files = runCatching { e.transferable.getTransferData(fileFlavor) as List<File> }.getOrDefault(emptyList())
                    e.dropComplete(files.isNotEmpty())
                    // The callback is queued after dropComplete, so the drop finishes before
                    // application code runs.
                    if (files.isNotEmpty()) EventQueue.invokeLater { fileCallback(files) }
                }
                e.isDataFlavorSupported(textFlavor) -> {
                    e.acceptDrop(DnDConstants.ACTION_COPY)
                    val text = runCatching { e.transferable.getTransferData(textFlavor) as String }.getOrDefault("")
                    // Blank text counts as a failed drop. The Boolean returned by textCallback is
                    // not used here.
                    e.dropComplete(text.isNotBlank())
                    if (text.isNotBlank()) EventQueue.invokeLater { textCallback(text) }
                }
                else -> e.rejectDrop()
            }
        }
    }
}
