/*
 * Shares localized button-label composables as lambdas held once by this object, so each call site
 * reuses the same instance; Localizer is queried each time a lambda composes, not when the object
 * initializes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object ChatMakingSingletons{
    val askButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Ask"))
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    /**
     * This label and questionButton take no RowScope receiver, so they fit slots expecting a plain
     * composable rather than a Button's row content.
     */
    val askPollButton: @Composable () -> Unit = {
        Text(Localizer.localize("Ask a Poll"))
    }
    val questionButton: @Composable () -> Unit = {
        Text(Localizer.localize("Question"))
    }
    val addAnswerButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Add an Answer"))
    }
}
