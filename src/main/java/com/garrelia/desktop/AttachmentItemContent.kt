/*
 * Shows one lazy-list row for a chat command: its localized usage in semibold, with its localized
 * description below it in the theme's small body style.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ChatCommand
import androidx.compose.material3.Text

class AttachmentItemContent(private val commands: List<Any>) {

    @Composable
    fun drawItem(scope: LazyItemScope, index: Int) {
        // The list is typed Any, so an element that is not a ChatCommand throws ClassCastException
        // here.
        val cmd = commands[index] as ChatCommand
        Column {
            Text(Localizer.localize(cmd.usage), fontWeight = FontWeight.SemiBold)
            Text(Localizer.localize(cmd.description), style = MaterialTheme.typography.bodySmall)
        }
    }
}
