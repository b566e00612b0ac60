package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Navigation state: the open screen, and the list of items added on top of it.
 */
class NavigationState {
    /**
     * Changes are made by assigning new values, never by mutating, so Compose sees each one.
     */
    var screen: AppAction by mutableStateOf(AppAction.Home)
        private set

    var items: List<ClubAction> by mutableStateOf(emptyList())
        private set

    /**
     * Items never carry over to a newly opened screen.
     */
    fun openScreen(target: AppAction) {
        screen = target
        items = emptyList()
    }

    fun addItem(item: ClubAction) {
        items = items + item
    }

    fun removeLastItem() {
        // With no items this leaves the list empty.
        items = items.dropLast(1)
    }

    /** The open screen, under the name the sidebar reads it by. */
    val current: AppAction get() = screen

    /** The items added on top of the open screen; the last one is what the main area shows. */
    val stack: List<ClubAction> get() = items

    fun navigate(target: AppAction) = openScreen(target)

    fun push(item: ClubAction) = addItem(item)

    fun dispatch(item: ClubAction) = addItem(item)

}

// The same navigation, under the names other parts of the window use for it.
typealias ActionDispatcher = NavigationState
typealias AppNavigator = NavigationState
