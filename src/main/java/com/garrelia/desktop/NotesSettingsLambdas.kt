/*
 * Supplies fixed composable content for the notes settings screen. Private functions draw a
 * localized label, an icon followed by text, or a services form, and the NotesSettingsLambdas
 * object wraps each one in a stored lambda. Labels are looked up through Localizer.localize during
 * composition, so the text follows whatever the localizer returns at that time. Lambdas with a
 * RowScope receiver fit row-shaped slots, while the plain ones fit general content slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/*
 * Pre-built label, button and section content used by the notes settings screen.
 */
@Composable
private fun notesNameContent() { Text(Localizer.localize("Your Name on Notes")) }

@Composable
private fun readwiseAndNotionRowContent(scope: RowScope) { Text(Localizer.localize("Readwise & Notion")) }

@Composable
private fun doneButtonContent(scope: RowScope) { Text(Localizer.localize("Done")) }

@Composable
private fun readwiseAndNotionTextContent() { Text(Localizer.localize("Readwise & Notion")) }

/**
 * Unlike the other helpers, this one renders a whole form rather than a single label.
 */
@Composable
private fun notionSectionContent() { HighlightServicesForm(null) }

@Composable
private fun readwiseTokenIconContent(scope: RowScope) {
    // A null contentDescription makes accessibility services skip the icon, and the Text after it
    // carries the meaning.
    Icon(Icons.Outlined.Key, contentDescription = null)
    // The 6 dp spacer keeps the icon and the label apart inside the row.
    Spacer(Modifier.width(6.dp))
    Text(Localizer.localize("Get Your Readwise Token"))
}

@Composable
private fun readwiseTokenContent() { Text(Localizer.localize("Readwise Token")) }

@Composable
private fun notionConnectionIconContent(scope: RowScope) {
    Icon(Icons.Outlined.Link, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(Localizer.localize("Make a Notion Connection"))
}

@Composable
private fun notionSecretContent() { Text(Localizer.localize("Notion Connection Secret")) }

@Composable
private fun cancelContent(scope: RowScope) { Text(Localizer.localize("Cancel")) }

@Composable
private fun notionPageLinkContent() { Text(Localizer.localize("Link to a Notion Page")) }

/**
 * Each lambda is created once when the object initializes, so every read returns the same instance
 * rather than a new one on each recomposition.
 */
object NotesSettingsLambdas {
    val notesNameLambda: @Composable () -> Unit = { notesNameContent() }
    /**
     * The RowScope receiver matches slots typed RowScope.() -> Unit, such as the content of a
     * Material 3 Button.
     */
    val readwiseAndNotionRowLambda: @Composable RowScope.() -> Unit = { readwiseAndNotionRowContent(this) }
    val doneButtonLambda: @Composable RowScope.() -> Unit = { doneButtonContent(this) }
    val readwiseAndNotionTextLambda: @Composable () -> Unit = { readwiseAndNotionTextContent() }
    val notionSectionLambda: @Composable () -> Unit = { notionSectionContent() }
    val readwiseTokenIconLambda: @Composable RowScope.() -> Unit = { readwiseTokenIconContent(this) }
    val readwiseTokenLambda: @Composable () -> Unit = { readwiseTokenContent() }
    val notionConnectionIconLambda: @Composable RowScope.() -> Unit = { notionConnectionIconContent(this) }
    val notionSecretLambda: @Composable () -> Unit = { notionSecretContent() }
    val cancelLambda: @Composable RowScope.() -> Unit = { cancelContent(this) }
    val notionPageLinkLambda: @Composable () -> Unit = { notionPageLinkContent() }
}
