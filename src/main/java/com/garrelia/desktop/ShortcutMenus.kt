/*
 * Builds the desktop menu bar from a fixed table of items and looks up each item's shortcut label,
 * Compose key shortcut and enabled state from the ShortcutTable bindings for its area. buildMenus
 * turns the table into ShownMenu rows and adds a full-screen toggle to the View menu. shortcutFor
 * and runMenuRow then serve each shown row. Running a row either toggles full screen or goes
 * through dispatchUnlessRepeat. That method keeps the last action and its time in object-wide
 * state, so the same action twice within 400 ms runs once.
 */
package com.garrelia.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import com.garrelia.core.model.ShortcutTable
import com.garrelia.core.model.ShortcutAction
import com.garrelia.core.model.ShortcutArea
import com.garrelia.core.model.ShortcutBinding
import com.garrelia.core.model.ShortcutKey

object ShortcutMenus {
    private val LIBRARY_AREA = ShortcutArea.library
    private val READER_AREA = ShortcutArea.reader

    data class MenuItem(
        val title: String,
        val action: ShortcutAction,
        val area: ShortcutArea,
    ) {
        override fun toString(): String = "Item(title=$title, action=$action, area=$area)"
    }

    /** A top-level menu: its title and its ordered items, some of them null. */
    data class Menu(val title: String, val items: List<MenuItem?>)

    /**
     * Null entries are separators. Each item's action must have a binding in its area's
     * ShortcutTable list, because bindingFor uses first, which throws NoSuchElementException when
     * nothing matches.
     */
    private val MENUS = listOf(
        Menu("File", listOf(
            MenuItem("Add Books…", ShortcutAction.addBooks, LIBRARY_AREA),
            null,
            MenuItem("Close Book", ShortcutAction.closeBook, READER_AREA),
            MenuItem("Close Both Books", ShortcutAction.closeBoth, READER_AREA),
            null,
            MenuItem("Settings…", ShortcutAction.settings, LIBRARY_AREA),
        )),
        Menu("View", listOf(
            MenuItem("Check for New Books", ShortcutAction.checkForBooks, LIBRARY_AREA),
        )),
        Menu("Go", listOf(
            MenuItem("Home", ShortcutAction.home, LIBRARY_AREA),
            MenuItem("Library", ShortcutAction.library, LIBRARY_AREA),
            MenuItem("Friends and Clubs", ShortcutAction.friends, LIBRARY_AREA),
            null,
            MenuItem("Search", ShortcutAction.search, LIBRARY_AREA),
            MenuItem("Back", ShortcutAction.back, LIBRARY_AREA),
            null,
            MenuItem("Continue Reading", ShortcutAction.continueReading, LIBRARY_AREA),
        )),
        Menu("Books", listOf(
            MenuItem("Next Book", ShortcutAction.nextBook, READER_AREA),
            MenuItem("Previous Book", ShortcutAction.previousBook, READER_AREA),
        )),
        Menu("Help", listOf(
            MenuItem("Keyboard Shortcuts", ShortcutAction.shortcuts, LIBRARY_AREA),
        )),
    )

    /** A shown menu row; [item] is null for the full-screen toggle, which has no [ShortcutAction]. */
    data class MenuRow(
        val title: String,
        val enabled: Boolean,
        val keys: String,
        val item: MenuItem?,
        val fullScreen: Boolean = false,
    ) {
        override fun toString(): String =
            "Row(title=$title, enabled=$enabled, keys=$keys, item=$item, fullScreen=$fullScreen)"
    }

    data class ShownMenu(val title: String, val rows: List<MenuRow?>) {
        override fun toString(): String = "Shown(title=$title, rows=$rows)"
    }

    fun buildMenus(
        inReader: Boolean,
        hasBook: Boolean,
        fullScreen: Boolean,
        mac: Boolean = AppDirectories.isMac,
    ): List<ShownMenu> = MENUS.map { menu ->
        val rows: List<MenuRow?> = menu.items.map { item ->
            item ?: return@map null
            // Labels and enabled states are worked out again on every buildMenus call, so they
            // follow the current inReader, hasBook and platform.
            MenuRow(item.title, isActionEnabled(item, inReader, hasBook), labelFor(item, mac), item)
        }
        // Only the menu titled exactly "View" gets the toggle, after a separator, so renaming that
        // menu in MENUS drops the toggle.
        val withFull = if (menu.title == "View") {
            rows + listOf(
                null,
                MenuRow(
                    title = fullScreenLabel(fullScreen),
                    enabled = either(inReader, fullScreen),
                    keys = if (mac) "⌃⌘F" else "F11",
                    item = null,
                    fullScreen = true,
                ),
            )
        } else {
            rows
        }
        ShownMenu(menu.title, withFull)
    }

    /** The row's item shortcut if it has one, else the full-screen shortcut for the toggle row. */
    fun shortcutFor(row: MenuRow, mac: Boolean = AppDirectories.isMac): KeyShortcut? {
        // An item whose first key has no Key mapping falls through here. Since it is not the
        // full-screen row, the method returns null.
        row.item?.let { keyShortcutFor(it, mac)?.let { shortcut -> return shortcut } }
        return if (row.fullScreen) fullScreenShortcut(mac) else null
    }

    fun runMenuRow(
        library: LibraryController,
        navigation: NavigationState,
        fullscreen: FullscreenController,
        row: MenuRow,
    ) {
        // The toggle row has a null item, so its only path is debounceToggle. All other rows go
        // through repeat suppression.
        if (row.fullScreen) fullscreen.debounceToggle() else row.item?.let {
            dispatchUnlessRepeat(library, navigation, it)
        }
    }

    // --- binding lookups -------------------------------------------------

    fun bindingFor(item: MenuItem): ShortcutBinding =
        ShortcutTable.bindingsFor(item.area).first { it.action == item.action }

    fun labelFor(item: MenuItem, mac: Boolean): String =
        ShortcutTable.describe(bindingFor(item), mac)

    /**
     * Only the binding's first key is used. commandKey becomes meta on mac and ctrl elsewhere, so
     * command+W gives meta+W on mac and ctrl+W on other platforms.
     */
    fun keyShortcutFor(item: MenuItem, mac: Boolean): KeyShortcut? {
        val binding = bindingFor(item)
        val key = keyFor(binding.keys.first()) ?: return null
        return KeyShortcut(
            key = key,
            ctrl = binding.ctrlKey || (binding.commandKey && !mac),
            meta = binding.commandKey && mac,
            alt = binding.alt,
            shift = binding.shift,
        )
    }

    /**
     * The order of cases matters. shortcuts is a library item but stays enabled in the reader.
     * Other library items are enabled only outside the reader. closeBook needs only the reader,
     * while other reader items also need a book: closeBoth with inReader true and hasBook false is
     * disabled.
     */
    fun isActionEnabled(item: MenuItem, inReader: Boolean, hasBook: Boolean): Boolean =
        when {
            item.action == ShortcutAction.shortcuts -> true
            item.area == LIBRARY_AREA -> !inReader
            item.action == ShortcutAction.closeBook -> inReader
            else -> inReader && hasBook
        }

    // --- repeat suppression: the same action twice within REPEAT_WINDOW_MS runs once ---

    private const val REPEAT_WINDOW_MS = 400L

    /**
     * This is one slot shared by every caller, so any different action in between resets the
     * window.
     */
    private var lastAction: Pair<ShortcutAction, Long>? = null

    fun recordAction(action: ShortcutAction, time: Long = System.currentTimeMillis()) {
        lastAction = action to time
    }

    /** Dispatch [item] unless the same action already ran within the repeat interval. */
    fun dispatchUnlessRepeat(
        library: LibraryController,
        navigation: NavigationState,
        item: MenuItem,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val last = lastAction
        // The window is half-open: a gap of 399 ms is suppressed, while a gap of 400 ms runs. A
        // negative gap, from a clock that went back, also runs.
        if (last != null && last.first == item.action && now - last.second in 0 until REPEAT_WINDOW_MS) {
            return false
        }
        // Suppressed calls return before this line, so the window counts from the last run and not
        // the last attempt. With runs at 0, an attempt at 300 is dropped and one at 500 runs.
        recordAction(item.action, now)
        return if (item.area == LIBRARY_AREA) {
            handleAction(library, navigation, item.action)
        } else {
            // Reader actions go to the current screen with the binding and its first key. When
            // there is no screen, the result is false.
            library.currentScreen?.dispatchAction(
                bindingFor(item), null, bindingFor(item).keys.first(),
            ) ?: false
        }
    }

    fun fullScreenLabel(fullScreen: Boolean): String =
        if (fullScreen) "Exit Full Screen" else "Enter Full Screen"

    fun fullScreenShortcut(mac: Boolean): KeyShortcut =
        if (mac) KeyShortcut(Key.F, ctrl = true, meta = true) else KeyShortcut(Key.F11)

    /**
     * The toggle is enabled in the reader or while already in full screen, so full screen can be
     * left from any screen.
     */
    fun either(inReader: Boolean, fullScreen: Boolean): Boolean = inReader || fullScreen

    /**
     * Keys not listed map to null, so their items still show a label but have no KeyShortcut.
     */
    private fun keyFor(key: ShortcutKey): Key? = when (key) {
        ShortcutKey.Digit0 -> Key.Zero
        ShortcutKey.Digit1 -> Key.One
        ShortcutKey.Digit2 -> Key.Two
        ShortcutKey.Digit3 -> Key.Three
        ShortcutKey.F -> Key.F
        ShortcutKey.H -> Key.H
        ShortcutKey.L -> Key.L
        ShortcutKey.N -> Key.N
        ShortcutKey.O -> Key.O
        ShortcutKey.R -> Key.R
        ShortcutKey.T -> Key.T
        ShortcutKey.W -> Key.W
        ShortcutKey.Comma -> Key.Comma
        ShortcutKey.Slash -> Key.Slash
        ShortcutKey.BracketLeft -> Key.LeftBracket
        ShortcutKey.Tab -> Key.Tab
        ShortcutKey.Plus -> Key.Plus
        ShortcutKey.Equals -> Key.Equals
        ShortcutKey.Minus -> Key.Minus
        else -> null
    }
}
