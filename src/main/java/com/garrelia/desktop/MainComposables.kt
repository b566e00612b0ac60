/*
 * Holds reusable composable lambdas that each draw one localized label or icon, so callers can
 * pass them straight into Compose slot parameters.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object MainComposables {

    /**
     * The RowScope receiver matches slots that lay content out in a row, and the string is looked
     * up each time the lambda runs during composition, not when the object loads.
     */
    val okLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }

    val seeSupportOptionsLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("See Support Options"))
    }
    val notNowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Not Now")) }
    /**
     * With no RowScope receiver, this lambda fits slots typed as plain composable content.
     */
    val supportGarreLiaLambda: @Composable () -> Unit = { Text(Localizer.localize("Support Calibre Reader")) }
    val redeemCodeLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Redeem a Code")) }

    /**
     * Draws the same localized text as okLambda.
     */
    val okLambda2: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }

    val supportGarreLiaLambda2: @Composable () -> Unit = { Text(Localizer.localize("Support Calibre Reader")) }

    val okLambda3: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }
    val garreLiaAccountLambda: @Composable () -> Unit = { Text(Localizer.localize("Calibre Reader Account")) }

    val importMusicOrVideosLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Import Music or Videos…")) }
    val importFolderLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Import a Folder of Music or Videos…")) }
    val addWithoutFileLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Add Without a File…")) }

    /**
     * The localized second argument becomes the icon's content description, which accessibility
     * services read.
     */
    val closeMiniReaderIconLambda: @Composable () -> Unit = { Icon(Icons.Outlined.Close, Localizer.localize("Close the Mini Reader")) }
}
