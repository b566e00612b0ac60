package com.garrelia.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrelia.core.home.VocabularyWord

/**
 * Adds one row per vocabulary word, each followed by an indented divider.
 */
internal fun LazyListScope.vocabularyItems(
    words: List<VocabularyWord>,
    viewModel: VocabularyStore,
    settings: ActionDispatcher,
) {
    items(words) { word ->
        val isLearnt = word.learnt != null
        // Keyed on the view model and word, so the lambda keeps one identity across
        // recompositions.
        val onToggleLearnt: () -> Unit = remember(viewModel, word) { { viewModel.toggleLearnt(word) } }
        // Depends on the learnt state, so it is rebuilt whenever learntAt becomes set or cleared.
        val toggleAction = VocabularyAccessibility.toggleLearntAction(isLearnt, onToggleLearnt)
        // Clicking the row runs the same action that is exposed to accessibility services
        val onClick: () -> Unit = remember(toggleAction) { { toggleAction.action() } }
        VocabularyRow(onClick = onClick, learnt = isLearnt) {
            WordItemContent(settings, word, toggleAction).content()
        }
        // Every row, including the last, gets this divider.
        HorizontalDivider(modifier = Modifier.padding(start = 24.dp))
    }
}
