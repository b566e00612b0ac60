/*
 * Shows a translated notice that syncing places and notes between devices is for supporters, with
 * a button beneath it.
 */
package com.garrelia.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as AppText

@Composable
fun SupportersOnly() {
    // Read during composition so the click handler below captures the dispatcher from the
    // enclosing composition.
    val current: ActionDispatcher = LocalAppState.current
    AppText(
        Localizer.localize("Keeping places and notes in step between your devices is for supporters, with 10 MB kept for you on the server (Support Calibre Reader)."),
        style = MaterialTheme.typography.bodyMedium
    )
    // The lambda runs only on click and passes that captured dispatcher.
    OutlinedButton(onClick = { selectOption.select(current) }) {
        AppText(Localizer.localize("Support Calibre Reader"))
    }
}
