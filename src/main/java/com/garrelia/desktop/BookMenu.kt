/*
 * Pairs a book ID with its menu choices: titled actions, flagged when destructive.
 */
package com.garrelia.desktop

class BookMenu(
    val bookID: String,
    val choices: List<MenuAction>,
) {
    class MenuAction(
        val title: String,
        val destructive: Boolean,
        val run: () -> Unit,
    )
}
