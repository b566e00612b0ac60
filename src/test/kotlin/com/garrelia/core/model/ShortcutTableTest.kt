/*
 * Tests the ShortcutTable lookup from an area, a key and modifier flags to an action, with
 * platform-dependent bindings. find takes the primary flag separately from Ctrl, so off a Mac both
 * are set together, while on a Mac primary means Cmd. The isTOC flag frees plain navigation keys
 * for a shown contents list. describe and labelFor render bindings as symbol strings on a Mac and
 * as "Ctrl+" text elsewhere, and PageTurnerKeys maps raw key codes to a forward or back direction.
 */
package com.garrelia.core.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ShortcutTableTest {
    /**
     * Defaults all modifiers to off and returns only the action, so a test names just the flags it
     * presses.
     */
    private fun find(
        area: ShortcutArea,
        key: ShortcutKey,
        primary: Boolean = false,
        ctrl: Boolean = false,
        shift: Boolean = false,
        alt: Boolean = false,
        isMac: Boolean,
        isTOC: Boolean = false,
    ): ShortcutAction? = ShortcutTable.find(area, key, primary, ctrl, shift, alt, isMac, isTOC)?.action

    @Test
    fun `the main modifier is Cmd on a Mac and Ctrl elsewhere`() {
        // Off a Mac, Ctrl+W sets both the primary flag and Ctrl, as the key router passes them.
        assertEquals(ShortcutAction.closeBook, find(ShortcutArea.reader, ShortcutKey.W, primary = true, ctrl = true, isMac = false))
        // On a Mac, Cmd+W sets only primary, with Ctrl left off.
        assertEquals(ShortcutAction.closeBook, find(ShortcutArea.reader, ShortcutKey.W, primary = true, isMac = true))
        // On a Mac, Ctrl is not Cmd.
        assertNull(find(ShortcutArea.reader, ShortcutKey.W, ctrl = true, isMac = true))
        // A plain W does nothing, and the library has no close binding.
        assertNull(find(ShortcutArea.reader, ShortcutKey.W, isMac = false))
        assertNull(find(ShortcutArea.library, ShortcutKey.W, primary = true, ctrl = true, isMac = false))
    }

    @Test
    fun `close both follows each platform's convention`() {
        assertEquals(ShortcutAction.closeBoth, find(ShortcutArea.reader, ShortcutKey.W, primary = true, alt = true, isMac = true))
        // On a Mac, Shift is not the close-both modifier; Option is.
        assertNull(find(ShortcutArea.reader, ShortcutKey.W, primary = true, shift = true, isMac = true))
        assertEquals(ShortcutAction.closeBoth, find(ShortcutArea.reader, ShortcutKey.W, primary = true, ctrl = true, shift = true, isMac = false))
        // The Mac form is written with modifier symbols and no separators, Option before Cmd.
        assertEquals("⌥⌘W", ShortcutTable.describe(ShortcutTable.bindingsFor(ShortcutArea.reader, mac = true).first { it.action == ShortcutAction.closeBoth }, mac = true))
        assertEquals("Ctrl+Shift+W", ShortcutTable.describe(ShortcutTable.bindingsFor(ShortcutArea.reader, mac = false).first { it.action == ShortcutAction.closeBoth }, mac = false))
    }

    @Test
    fun `a shown contents list keeps its own navigation keys`() {
        // Without a shown contents list, a plain Down arrow turns the page.
        assertEquals(ShortcutAction.nextPage, find(ShortcutArea.reader, ShortcutKey.Down, isMac = false))
        assertNull(find(ShortcutArea.reader, ShortcutKey.Down, isMac = false, isTOC = true))
        assertNull(find(ShortcutArea.reader, ShortcutKey.Space, isMac = false, isTOC = true))
        // Left and Right still turn pages, and modified keys still work.
        assertEquals(ShortcutAction.nextPage, find(ShortcutArea.reader, ShortcutKey.Right, isMac = false, isTOC = true))
        // Primary with Tab still reaches nextBook while the contents list is shown.
        assertEquals(ShortcutAction.nextBook, find(ShortcutArea.reader, ShortcutKey.Tab, primary = true, ctrl = true, isMac = false, isTOC = true))
    }

    @Test
    fun `a binding is written with every key it has`() {
        val bigger = ShortcutTable.bindingsFor(ShortcutArea.library, mac = false).first { it.action == ShortcutAction.biggerInterface }
        // Both keys of the binding are listed, joined by " / ".
        assertEquals("Ctrl++ / Ctrl+=", ShortcutTable.labelFor(bigger, mac = false))
        assertEquals("⌘+ / ⌘=", ShortcutTable.labelFor(bigger, mac = true))
        // The numbered keys count from 1.
        assertEquals(1, ShortcutKey.all().indexOf(ShortcutKey.Digit1) + 1)
        assertEquals(-1, ShortcutKey.all().indexOf(ShortcutKey.Digit0))
    }

    @Test
    fun `page turner keys label, filter and never share a code between directions`() {
        // Minus is shown as the minus sign "−", not a hyphen.
        assertEquals("−", PageTurnerKeys.labelOf(ShortcutKey.Minus))
        assertEquals("W", PageTurnerKeys.labelOf(ShortcutKey.W))
        // The character is trimmed and upper-cased, so " a " shows as "A".
        assertEquals("A", PageTurnerKeys.labelOrDefault(null, " a ", 65))
        // A control character cannot be shown, so the label falls back to "Key " and the code.
        assertEquals("Key 7", PageTurnerKeys.labelOrDefault(null, "\u0007", 7))

        val keys = PageTurnerKeys(forward = PageTurnerInput(34, "Page Down"))
        assertEquals(PageTurnerWay.forward, keys.findDirection(34))
        // A key repeat is ignored, and so is a press with Ctrl held below, though the unfiltered
        // lookup finds forward.
        assertNull(keys.findDirectionFiltered(34, isRepeat = true, ctrlHeld = false))
        assertNull(keys.findDirectionFiltered(34, isRepeat = false, ctrlHeld = true))
        // Giving the same code to back takes it away from forward.
        val moved = keys.withInput(PageTurnerInput(34, "Next"), PageTurnerWay.back)
        assertNull(moved.forward)
        assertEquals(PageTurnerWay.back, moved.findDirection(34))
    }
}
