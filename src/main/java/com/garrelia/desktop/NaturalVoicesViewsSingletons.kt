/*
 * Supplies a download icon and four localized text labels as composable lambdas, each created once
 * when the object loads, so every caller passes the same instance.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object NaturalVoicesViewsSingletons {

    /**
     * A null contentDescription means accessibility services skip the icon, so the surrounding
     * control must carry its label.
     */
    val downloadIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Download, contentDescription = null)
    }

    /**
     * The lookup runs each time the lambda composes, not once at object load.
     */
    val computerVoiceLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Computer's Voice"))
    }

    /**
     * The RowScope receiver lets this fill Row-scoped content slots, such as Material3 button
     * content.
     */
    val stopLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Stop"))
    }

    /**
     * The error color is read during composition, so it follows the current theme.
     */
    val removeLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Remove"),
            color = MaterialTheme.colorScheme.error
        )
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

}
