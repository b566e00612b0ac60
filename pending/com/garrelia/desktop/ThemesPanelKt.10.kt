package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import androidx.compose.material3.Text as TextLabel

/** A titled switch row with an optional dimmed footnote below it. */
@Composable
private fun ToggleLine(title: String, checked: Boolean, footnote: String? = null, onChange: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted label takes the spare width, pushing the switch to the row's end.
            TextLabel(title, Modifier.weight(1f))
            // The scale only changes drawing, so the switch keeps its full layout size.
            Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.scale(0.8f))
        }
        footnote?.let { TextLabel(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun Labelled(title: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextLabel(title, Modifier.weight(1f)); content()
    }
}

@Composable
private fun SectionTitle(text: String) = TextLabel(
    text.uppercase(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.04.em),
)

fun ReadingSettings.settingLabel(theme: ReadingTheme): String {
    // When the stored appearance equals the theme's own label, the theme label (with a numbered
    // name for custom themes) is used instead; only a different stored name goes on.
    val label = appearanceFor(theme).takeUnless { it == theme.label } ?: return themeLabel(theme)
    // The stored appearance "Dark" is a localizable key; any other name is shown as it is.
    return if (label == "Dark") Localizer.localize(label) else label
}

/** The numbered "Custom %1$@" name for a custom theme, the localized label otherwise. */
fun themeLabel(theme: ReadingTheme): String {
    val n = theme.customNumber
    if (n != null) {
        // If format returns null, this falls through to the plain localized label, so a custom
        // theme still gets a name.
        Localizer.localize("Custom %1\$@", n)?.let { return it }
    }
    return Localizer.localize(theme.label)
}
