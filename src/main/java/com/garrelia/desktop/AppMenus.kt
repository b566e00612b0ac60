package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import com.garrelia.core.localization.Localizer

/**
 * The desktop menu bar, assembled from the shortcut model: every menu, the enabledness of its
 * entries and their key shortcuts come from [ShortcutMenus], which also runs a chosen entry.
 */
@Composable
fun FrameWindowScope.AppMenuBar(
    state: LibraryController,
    nav: NavigationState,
    fullScreen: FullscreenController,
) {
    val hasItem = state.currentItem != null
    // Exactly two books are needed; a missing screen counts as none.
    val twoBooks = hasItem && (state.currentScreen?.books?.size ?: 0) == 2
    MenuBar {
        // Rebuilt on each recomposition, so enabledness follows the open item, book count and
        // full-screen mode.
        for (menu in ShortcutMenus.buildMenus(hasItem, twoBooks, fullScreen.fullscreen)) {
            Menu(Localizer.localize(menu.title)) {
                for (row in menu.rows) {
                    // A null row is a separator.
                    if (row == null) Separator() else Item(
                        text = Localizer.localize(row.title),
                        enabled = row.enabled,
                        shortcut = ShortcutMenus.shortcutFor(row),
                        onClick = {
                            ShortcutMenus.runMenuRow(state, nav, fullScreen, row)
                        },
                    )
                }
            }
        }
    }
}
