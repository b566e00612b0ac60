/*
 * Keeps the content of the text size controls as values of one object, so each lambda is built
 * once and reused: two outlined icons and one text label, all localized.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Extracted singleton Composable lambda wrappers

internal object InterfaceSettingsSingletons {

    /**
     * An icon shows no text, so its localized contentDescription is what screen readers announce.
     */
    val smallerTextLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.RemoveCircle, contentDescription = Localizer.localize("Smaller Text"))
    }

    val biggerTextLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.AddCircle, contentDescription = Localizer.localize("Bigger Text"))
    }

    val usualSizeLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Usual Size"))
    }
}
