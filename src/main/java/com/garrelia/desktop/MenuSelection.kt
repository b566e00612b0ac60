package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.garrelia.core.localization.Localizer
import com.garrelia.desktop.ShortcutMenus.MenuRow
import com.garrelia.desktop.ShortcutMenus.ShownMenu

/**
 * Selection and keyboard-navigation state of the menu bar: which menu is open, which of its rows has
 * keyboard focus, and how keys and mnemonics move between them.
 *
 * [menus] is re-read on every access; [onChosen] receives an enabled row when it is activated.
 */
class MenuSelection(
    private val menus: () -> List<ShownMenu>,
    private val onChosen: (MenuRow) -> Unit,
) {
    var selectedIndex: Int? by mutableStateOf(null)
        private set
    var focusIndex: Int? by mutableStateOf(null)
        private set

    // The current menu list, re-read on each access.
    val menuList: List<ShownMenu> get() = menus()

    // The rows of the menu at [index]; null rows are not focusable. Empty when there is no such menu.
    private fun itemsAt(index: Int): List<MenuRow?> = menuList.getOrNull(index)?.rows.orEmpty()

    // Select a menu; when [focus] is true also put keyboard focus on its first non-null row.
    // Otherwise focus is left unset.
    private fun selectMenu(index: Int, focus: Boolean) {
        selectedIndex = index
        // indexOfFirst gives -1 when every row is null, which becomes no focus.
        focusIndex = if (focus) itemsAt(index).indexOfFirst { it != null }.takeIf { it >= 0 } else null
    }

    // --- Menu navigation ---

    // Toggle a menu from the top bar: activate it when inactive, or close it when it's already shown.
    fun toggleMenu(index: Int) = if (selectedIndex != index) selectMenu(index, focus = false) else clearSelection()

    // Hover moving across the top bar only switches menus while one is already active.
    fun hoverMenu(index: Int) {
        val selected = selectedIndex
        if (selected == null || selected == index) return
        selectMenu(index, focus = false)
    }

    // Close the open menu and drop keyboard focus.
    fun clearSelection() {
        selectedIndex = null
        focusIndex = null
    }

    // --- Keyboard ---

    // Decides a key press or release with its modifiers; returns whether the key was consumed.
    fun handleKey(key: Key, pressed: Boolean, alt: Boolean, ctrl: Boolean, shift: Boolean, meta: Boolean): Boolean {
        // Bare Alt toggles the menu bar on *release*, and only when no Ctrl/Shift/Meta was held when it
        // was pressed and no other key was pressed in between.
        if (key == Key.AltLeft || key == Key.AltRight) {
            if (pressed) {
                // Only a bare press arms the toggle. Returning whether a menu is open means Alt is
                // swallowed while one is open.
                altArmed = !ctrl && !shift && !meta
                return selectedIndex != null
            }
            val wasBare = altArmed
            altArmed = false
            // A chorded Alt release still counts as consumed while a menu is open, so it never
            // leaks to the content below.
            if (!wasBare) return selectedIndex != null
            if (selectedIndex != null) clearSelection() else selectMenu(0, focus = true)
            return true
        }
        // After Alt+F opens a menu, the F press disarms Alt, so releasing Alt leaves that menu
        // open.
        if (pressed) altArmed = false

        val menuCount = menuList.size
        val active = selectedIndex

        // Menu not open: F10 opens and focuses the first menu; Alt+letter opens the menu whose title
        // starts with that letter. Any other key passes through (returns false).
        if (active == null) {
            if (!pressed) return false
            if (key == Key.F10 && !alt && !ctrl && !shift && !meta) {
                selectMenu(0, focus = true)
                return true
            }
            if (alt && !ctrl && !meta && !shift) {
                val letter = letterForKey(key) ?: return false
                // Matches the upper-cased first character of the localized title; the first
                // matching menu wins.
                val target = menuList.indexOfFirst { it.title.startsWithLetter(letter) }
                if (target < 0) return false
                selectMenu(target, focus = true)
                return true
            }
            return false
        }

        // A menu is open: drive it by key and swallow everything.
        if (!pressed) return true
        when {
            key == Key.Escape || key == Key.F10 -> clearSelection()
            // Wraps at the end, e.g. with 4 menus Right from 3 gives 0.
            key == Key.DirectionRight -> if (menuCount > 0) selectMenu((active + 1) % menuCount, focus = true)
            // Adding menuCount keeps the operand non-negative: Left from 0 with 4 menus gives (0 -
            // 1 + 4) % 4 = 3.
            key == Key.DirectionLeft -> if (menuCount > 0) selectMenu((active - 1 + menuCount) % menuCount, focus = true)
            key == Key.DirectionDown -> focusIndex = findNextEnabled(active, focusIndex, +1)
            key == Key.DirectionUp -> focusIndex = findNextEnabled(active, focusIndex, -1)
            key == Key.MoveHome -> {
                focusIndex = itemsAt(active).indexOfFirst { it != null }.takeIf { it >= 0 }
                return true
            }
            key == Key.MoveEnd -> {
                focusIndex = itemsAt(active).indexOfLast { it != null }.takeIf { it >= 0 }
                return true
            }
            // With no focused row, Enter does nothing and the menu stays open.
            key == Key.Enter || key == Key.NumPadEnter || key == Key.Spacebar -> focusIndex?.let { activateItem(it) }
            // Unlike the closed case, Shift is allowed here. Alt with a non-letter falls through
            // and is still swallowed.
            alt && !ctrl && !meta -> {
                val letter = letterForKey(key)
                if (letter != null) {
                    // Jump straight to the mnemonic'd menu rather than requiring ←/→ to walk the bar.
                    val target = menuList.indexOfFirst { it.title.startsWithLetter(letter) }
                    if (target >= 0) selectMenu(target, focus = true)
                    return true
                }
            }
        }
        return true
    }

    // Compose adapter for [handleKey].
    fun onKeyEvent(event: KeyEvent): Boolean = handleKey(
        event.key,
        event.type == KeyEventType.KeyDown,
        event.isAltPressed,
        event.isCtrlPressed,
        event.isShiftPressed,
        event.isMetaPressed,
    )

    // The next non-null row reachable from [current] by stepping [dir] (+1/-1) with wrap-around; null
    // when the menu has no such row, [current] when none is found.
    private fun findNextEnabled(menuIndex: Int, current: Int?, dir: Int): Int? {
        val items = itemsAt(menuIndex)
        if (items.none { it != null }) return null
        // Starting just outside the range makes the first step land on row 0 (down) or the last
        // row (up).
        var i = current ?: if (dir > 0) -1 else items.size
        repeat(items.size) {
            // For 3 rows stepping up from 0: (0 - 1 + 3) % 3 = 2.
            i = (i + dir + items.size) % items.size
            if (items[i] != null) return i
        }
        return current
    }

    private fun letterForKey(key: Key): Char? = letterKeys[key]

    // Closes the menu and reports the row at [index] of the open menu, if it exists and is enabled.
    fun activateItem(index: Int) {
        // A null row or an out-of-range index does nothing, and the menu stays open.
        val row = selectedIndex?.let { itemsAt(it).getOrNull(index) } ?: return
        if (!row.enabled) return
        // The menu is closed before onChosen runs, so the callback sees no open menu.
        clearSelection()
        onChosen(row)
    }

    // Moves keyboard focus, only while a menu is open.
    fun moveFocus(index: Int?) {
        // Ignored while closed, so hover cannot leave a stale focus behind.
        if (selectedIndex != null) focusIndex = index
    }

    // --- Lifecycle ---

    // Whether the current Alt press was bare, so its release toggles the menu bar.
    private var altArmed: Boolean = false

    // Follows a change of the menus: a selection past the last menu is closed.
    fun resync() {
        val selected = selectedIndex ?: return
        if (selected >= menuList.size) clearSelection()
    }

    // Disarm the bare-Alt toggle and close the menu.
    fun reset() {
        altArmed = false
        clearSelection()
    }

    // Disarm the bare-Alt toggle and close the menu.
    fun dismiss() {
        altArmed = false
        clearSelection()
    }

    private companion object {
        // Whether the localized title's first character, upper-cased, is [letter].
        fun String.startsWithLetter(letter: Char): Boolean =
            Localizer.localize(this).firstOrNull()?.uppercaseChar() == letter

        /**
         * Only A–Z have mnemonics; other keys map to null and open nothing.
         */
        val letterKeys: Map<Key, Char> = mapOf(
            Key.A to 'A', Key.B to 'B', Key.C to 'C', Key.D to 'D', Key.E to 'E',
            Key.F to 'F', Key.G to 'G', Key.H to 'H', Key.I to 'I', Key.J to 'J',
            Key.K to 'K', Key.L to 'L', Key.M to 'M', Key.N to 'N', Key.O to 'O',
            Key.P to 'P', Key.Q to 'Q', Key.R to 'R', Key.S to 'S', Key.T to 'T',
            Key.U to 'U', Key.V to 'V', Key.W to 'W', Key.X to 'X', Key.Y to 'Y', Key.Z to 'Z',
        )
    }
}
