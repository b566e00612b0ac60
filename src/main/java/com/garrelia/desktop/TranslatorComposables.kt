/*
 * Supplies fixed label content for the translator's buttons and menus: each stored lambda calls a
 * private composable that shows one English key passed through Localizer.localize in a Text.
 * Because every lambda is kept in a val of this object, callers receive the same instance each
 * time.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** Fixed, localized label contents used by the translator's buttons and menus. */
internal object TranslatorComposables {

    /**
     * The RowScope receiver lets these lambdas fill slots typed as RowScope content. The private
     * functions never use the receiver.
     */
    val doneLambda: @Composable RowScope.() -> Unit = { doneContent() }
    /**
     * Has no receiver, so it suits slots typed as a plain composable () -> Unit, as
     * automaticLambda does.
     */
    val translateLambda: @Composable () -> Unit = { translateContent() }
    val inVocabularyLambda: @Composable RowScope.() -> Unit = { inVocabularyContent() }
    val addToVocabularyLambda: @Composable RowScope.() -> Unit = { addToVocabularyContent() }
    val lookUpLambda: @Composable RowScope.() -> Unit = { lookUpContent() }
    val sayItLambda: @Composable RowScope.() -> Unit = { sayItContent() }
    val copyLambda: @Composable RowScope.() -> Unit = { copyContent() }
    val stopLambda: @Composable RowScope.() -> Unit = { stopContent() }
    val automaticLambda: @Composable () -> Unit = { automaticContent() }

    /**
     * The lookup runs each time this content is composed, not once when the object is created.
     */
    @Composable private fun RowScope.doneContent() { Text(Localizer.localize("Done")) }
    @Composable private fun translateContent() { Text(Localizer.localize("Translate")) }
    @Composable private fun RowScope.inVocabularyContent() { Text(Localizer.localize("In Your Vocabulary")) }
    @Composable private fun RowScope.addToVocabularyContent() { Text(Localizer.localize("Add to Vocabulary")) }
    @Composable private fun RowScope.lookUpContent() { Text(Localizer.localize("Look Up")) }
    @Composable private fun RowScope.sayItContent() { Text(Localizer.localize("Say It")) }
    @Composable private fun RowScope.copyContent() { Text(Localizer.localize("Copy")) }
    @Composable private fun RowScope.stopContent() { Text(Localizer.localize("Stop")) }
    @Composable private fun automaticContent() { Text(Localizer.localize("Automatic")) }
}
