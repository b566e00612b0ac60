/*
 * Renders one finished goal per lazy-list index as a 130 dp wide column of cover and title.
 * content picks the goal by index and wraps the tile in a context menu whose only entry passes the
 * goal id to appState.updateFlag. The tile is clickable only when the goal has a record, and a
 * click dispatches a Book screen through actions.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.GoalEntry
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

class LazyGoalItems(
    private val goals: List<GoalEntry>,
    private val appState: AppState,
    private val actions: ActionDispatcher,
) {
    @Composable
    fun content(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside goals.
        val goal = goals[index]
        // The menu lambda is kept across recompositions and rebuilt only when appState or goal
        // changes.
        val menu = remember(appState, goal) {
            { listOf(ContextMenuItem(Localizer.localize("Not Finished After All")) { appState.updateFlag(goal.id) }) }
        }
        keyedContextMenuArea(items = menu) {
            // Without a record the tile gets a plain Modifier, so it is not clickable.
            val modifier =
                Modifier
                    .width(130.dp)
                    .then(
                        goal.record?.let { record ->
                            val openBook = remember(actions, record) { { actions.addItem(DesktopScreen.Book(record)) } }
                            Modifier.clickable(onClick = openBook)
                        } ?: Modifier
                    )
                    .semantics(mergeDescendants = true) {
                        // Merged semantics make cover and title read as one node, with the book
                        // title filling the localized placeholder.
                        contentDescription = Localizer.localize("Finished: %1\$@", goal.book.title)
                    }
            Column(modifier = modifier) {
                Cover(book = goal.book, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                Text(goal.book.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
