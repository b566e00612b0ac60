/*
 * Holds reusable composable lambdas for media controls: four white icons with localized
 * descriptions, an empty slot filler and a localized "Cancel" label. Each lambda is created once
 * with the object, and localization runs each time it composes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forward30
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.PictureInPictureAlt
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object DesktopMediaComposables {
    /**
     * The localized text becomes the icon's content description, so screen readers announce it;
     * the tint is fixed white whatever the theme.
     */
    val pictureInPictureIcon: @Composable () -> Unit = { Icon(Icons.Outlined.PictureInPictureAlt, Localizer.localize("Picture in Picture"), tint = Color.White) }
    val backIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Replay, Localizer.localize("Back 15 Seconds"), tint = Color.White) }
    val forwardIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Forward30, Localizer.localize("Forward 30 Seconds"), tint = Color.White) }
    val fullscreenIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Fullscreen, Localizer.localize("Full Screen"), tint = Color.White) }
    /**
     * Emits nothing, for composable slots that need a value but should show no content.
     */
    val noOpLambda: @Composable () -> Unit = { }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
}
