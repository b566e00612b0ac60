/*
 * Holds the vocabulary screen's labels as composable lambdas stored once in an object, so every
 * caller passes the same lambda instance rather than building a new one on each recomposition.
 * Each lambda calls a file-private composable that renders one Text whose string comes from
 * Localizer.localize at composition time. Most take a RowScope receiver to fit button content
 * slots, while the search and review entries take none.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared label content for the buttons and fields of the vocabulary screen.
object VocabularyLambdas {
    val reviewButtonContent: @Composable RowScope.() -> Unit = { VocabularyReviewBtn() }
    val exportAnkiContent: @Composable RowScope.() -> Unit = { VocabularyAnkiBtn() }
    val exportCsvContent: @Composable RowScope.() -> Unit = { VocabularyCsvBtn() }
    /**
     * This entry has no RowScope receiver, so it can go where a plain composable lambda is
     * expected instead of inside a row's content.
     */
    val searchVocabularyContent: @Composable () -> Unit = { VocabularySearchText() }
    val addTranslationContent: @Composable RowScope.() -> Unit = { AddTranslationBtn() }
    val lookUpContent: @Composable RowScope.() -> Unit = { LookUpBtn() }
    val sayItContent: @Composable RowScope.() -> Unit = { SayItBtn() }
    val deleteWordContent: @Composable RowScope.() -> Unit = { DeleteWordContent() }
    val doneContent: @Composable RowScope.() -> Unit = { DoneContent() }
    /**
     * This shows the same text as reviewButtonContent but without the RowScope receiver, so it
     * suits a different kind of slot.
     */
    val reviewContent: @Composable () -> Unit = { ReviewContent() }
    val knowItContent: @Composable RowScope.() -> Unit = { KnowItContent() }
    val againContent: @Composable RowScope.() -> Unit = { AgainContent() }
}

@Composable
private fun RowScope.VocabularyReviewBtn() {
    Text(Localizer.localize("Review"))
}

@Composable
private fun RowScope.VocabularyAnkiBtn() {
    Text(Localizer.localize("Export for Anki…"))
}

@Composable
private fun RowScope.VocabularyCsvBtn() {
    Text(Localizer.localize("Export as CSV…"))
}

@Composable
private fun VocabularySearchText() {
    Text(Localizer.localize("Search vocabulary"))
}

@Composable
private fun RowScope.AddTranslationBtn() {
    Text(Localizer.localize("Add a Translation"))
}

@Composable
private fun RowScope.LookUpBtn() {
    Text(Localizer.localize("Look Up"))
}

@Composable
private fun RowScope.SayItBtn() {
    Text(Localizer.localize("Say It"))
}

@Composable
private fun RowScope.DeleteWordContent() {
    // The colour is read from the current MaterialTheme on each composition, so this label follows
    // the active colour scheme.
    Text(
        Localizer.localize("Delete Word"),
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun RowScope.DoneContent() {
    Text(Localizer.localize("Done"))
}

@Composable
private fun ReviewContent() {
    Text(Localizer.localize("Review"))
}

@Composable
private fun RowScope.KnowItContent() {
    Text(Localizer.localize("Know It"))
}

@Composable
private fun RowScope.AgainContent() {
    Text(Localizer.localize("Again"))
}
