/*
 * Draws the password part of a Compose form: a live checklist of password rules with a row showing
 * whether the two entries match, and a text field with a show/hide toggle. PasswordChecklist asks
 * PasswordValidator for the unmet rules on every recomposition, pairs each row's text with a met
 * flag, and lets that flag pick the icon and colors. PasswordField keeps its visibility flag in
 * remembered state that it shares with the trailing toggle, and masks the text from that flag.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.PasswordRule
import com.garrelia.core.readers.PasswordValidator
import androidx.compose.material3.Text

private val accentColor: Color = Color(0xFFFF9500)

/**
 * Green used for both the icon tint and the text of every met row.
 */
private val checkedColor: Color = Color(0xFF34C759)

/**
 * Live list of password rules plus a check that both entries match. Each
 * row replaces its children's semantics with a single description via
 * [androidx.compose.ui.semantics.clearAndSetSemantics].
 */
@Composable
fun PasswordChecklist(password: String, again: String) {
    // Recomputed on each recomposition, so the list always follows the current password without
    // stored state.
    val unmet = PasswordValidator.unmetRules(password)
    // Rule rows keep PasswordRule.entries order and are met when absent from unmet; the match row
    // comes last and needs a non-empty, equal confirmation, so with password "abc" and again "" it
    // shows unmet rather than matched.
    val rules = PasswordRule.entries.map { it.describe to (it !in unmet) } +
        (PasswordValidator.sameTwiceMessage() to (again.isNotEmpty() && again == password))

    // Unmet rows use this color for icon and text, so met and unmet differ in both color and icon
    // shape.
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((text, ok) in rules) {
            Row(
                modifier = Modifier.clearAndSetSemantics {
                    setAccessibleDescription(
                        text, ok, this,
                    )
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = if (ok) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = null, // covered by the parent's semantics
                    modifier = Modifier.size(16.dp),
                    tint = if (ok) checkedColor else variant,
                )
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (ok) checkedColor else variant,
                )
            }
        }
    }
}

/**
 * An outlined text field whose password is hidden until the trailing toggle is used.
 * [title] is shown as the label when [asLabel] is set, else as the placeholder.
 */
@Composable
fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    asLabel: Boolean = true,
) {
    // The MutableState itself is kept, not just its value, so the same state can be handed to
    // visibilityToggleButton; it starts false, so the password begins hidden.
    val visibleState = remember { mutableStateOf(false) }
    var visible by visibleState
    // Only one of label or placeholder receives title. PasswordVisualTransformation masks the text
    // only on screen, so onChange still receives the typed characters.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        label = if (asLabel) ({
            Text(title, style = MaterialTheme.typography.labelSmall)
        }) else null,
        placeholder = if (asLabel) null else ({
            Text(title, style = MaterialTheme.typography.bodyMedium)
        }),
        trailingIcon = {
            visibilityToggleButton(visibleState, title)
        },
        visualTransformation = if (visible) VisualTransformation.None
        else PasswordVisualTransformation(),
        modifier = modifier,
    )
}
