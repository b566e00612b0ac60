package com.garrelia.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The main window's back stack: a section with pages pushed over it. */
class NavigationStateTest {
    @Test
    fun `pages stack over the section and go back one at a time`() {
        val navigation = NavigationState()
        assertEquals(AppAction.Home, navigation.current)
        navigation.navigate(AppAction.Settings)
        navigation.push(DesktopScreen.Storage)
        navigation.push(DesktopScreen.Tasks)
        // The last page pushed is the one the main area shows.
        assertEquals(listOf(DesktopScreen.Storage, DesktopScreen.Tasks), navigation.stack)
        navigation.removeLastItem()
        assertEquals(listOf<DesktopScreen>(DesktopScreen.Storage), navigation.stack)
        navigation.removeLastItem()
        // Going back from the section itself keeps it and leaves the stack empty.
        navigation.removeLastItem()
        assertTrue(navigation.stack.isEmpty())
        assertEquals(AppAction.Settings, navigation.current)
    }

    @Test
    fun `opening a section drops the pages of the one before`() {
        val navigation = NavigationState()
        navigation.navigate(AppAction.Settings)
        navigation.push(DesktopScreen.Storage)
        navigation.navigate(AppAction.AllBooks)
        assertEquals(AppAction.AllBooks, navigation.current)
        assertTrue(navigation.stack.isEmpty())
        // Opening the same section again also clears what was pushed over it.
        navigation.push(DesktopScreen.Upload)
        navigation.navigate(AppAction.AllBooks)
        assertTrue(navigation.stack.isEmpty())
    }
}
