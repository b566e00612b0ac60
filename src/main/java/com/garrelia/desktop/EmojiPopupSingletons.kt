/*
 * The object builds three lambdas once and keeps them for the emoji popup's search label, section
 * heading and icon. Each reads its text from Localizer when it composes.
 */
package com.garrelia.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Composable lambdas shared by the emoji popup.
internal object EmojiPopupSingletons {
    val searchEmojiLambda: @Composable () -> Unit = { Text(Localizer["Search Emoji"]) }
    /**
     * Runs in a lazy grid item scope and passes already-localized text to showHeading.
     */
    val frequentlyUsedLambda: @Composable androidx.compose.foundation.lazy.grid.LazyGridItemScope.() -> Unit = {
        showHeading(Localizer["Frequently Used"])
    }
    /**
     * The content description is localized like the visible labels.
     */
    val emojiIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.EmojiEmotions, contentDescription = Localizer["Emoji"])
    }
}
