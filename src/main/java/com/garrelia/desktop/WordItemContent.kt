/*
 * Renders one vocabulary word as a clickable column. The column holds the word and an optional
 * learnt label, then the translations joined by a middle dot, then an optional book title on one
 * ellipsized line. A click dispatches DesktopScreen.VocabularyWord for the word's id. The supplied
 * custom accessibility action is exposed through semantics, and handlers are remembered against
 * their inputs.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.home.VocabularyTranslation
import com.garrelia.core.home.VocabularyWord
import androidx.compose.material3.Text

/**
 * UI content of a single vocabulary word row.
 */
internal class WordItemContent(
    private val dispatcher: ActionDispatcher,
    private val word: VocabularyWord,
    private val action: CustomAccessibilityAction,
) {
    /**
     * Click callback that dispatches the word's screen by id, reading the id only when clicked.
     */
    private class WordClickHandler(
        private val dispatcher: ActionDispatcher,
        private val word: VocabularyWord,
    ) : () -> Unit {
        override fun invoke() {
            dispatcher.dispatch(DesktopScreen.VocabularyWord(word.id))
        }
    }

    /**
     * Semantics block that replaces the node's custom actions with a one-element list holding the
     * supplied action.
     */
    private class CustomActionsSemantics(
        private val action: CustomAccessibilityAction,
    ) : (SemanticsPropertyReceiver) -> Unit {
        override fun invoke(receiver: SemanticsPropertyReceiver) {
            applyCustomActions(receiver)
        }

        fun applyCustomActions(receiver: SemanticsPropertyReceiver) {
            receiver.customActions = listOf(action)
        }
    }

    @Composable
    fun content() {
        // Keyed on dispatcher and word, so a new handler is built only when either of them
        // changes. Otherwise clickable receives the same instance on every recomposition.
        val wordClickHandler = remember(dispatcher, word) { WordClickHandler(dispatcher, word) }
        val customActionsSemantics = remember(action) { CustomActionsSemantics(action) }
        // Clickable and semantics come before padding, so the whole padded area takes clicks and
        // carries the action.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = wordClickHandler
                )
                .semantics(properties = customActionsSemantics)
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = word.word,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Any non-null learnt value shows the label, which is the same null test that
                // ToggleLearntAction uses.
                if (word.learnt != null) {
                    Text(
                        text = Localizer.localize("Learnt"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // An empty translation list shows no line at all. For example, the translations
            // "house" and "home" render as "house · home".
            if (word.allTranslations.isNotEmpty()) {
                // Remember with no keys keeps the same singleton for as long as this call stays in
                // the composition.
                val translationFactory = remember { TranslationTextMapper }
                Text(
                    text = word.allTranslations
                        .joinToString(separator = " \u00b7 ", transform = translationFactory),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // When there is no book title, the third line is left out.
            word.bookTitle?.let { bookTitle ->
                Text(
                    text = bookTitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    /**
     * Stateless transform for joinToString that yields each translation's text unchanged.
     */
    private object TranslationTextMapper : (VocabularyTranslation) -> CharSequence {
        override fun invoke(translation: VocabularyTranslation): CharSequence {
            return toText(translation)
        }

        fun toText(translation: VocabularyTranslation): CharSequence {
            return translation.text
        }
    }
}
