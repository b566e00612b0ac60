package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

/**
 * Each lambda is built once and kept here, so callers pass the same instance on every
 * recomposition. Text is looked up inside the body, so localize runs each time the lambda
 * composes, not once at object creation.
 */
object MainComposables {

    /**
     * The RowScope receiver matches Button-style content slots. Lambdas without a receiver fit
     * plain slot parameters.
     */
    val okLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("OK")) }

    val seeSupportOptionsLambda: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("See Support Options"))
    }
    val notNowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Not Now")) }
    val supportGarreLiaLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Support Calibre Reader")) }
    val redeemCodeLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Redeem a Code")) }

    val okLambda2: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("OK")) }

    val supportGarreLiaLambda2: @Composable () -> Unit = { TextLabel(Localizer.localize("Support Calibre Reader")) }

    val okLambda3: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("OK")) }
    val garreLiaAccountLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Calibre Reader Account")) }

    val importMusicOrVideosLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Import Music or Videos…")) }
    val importFolderLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Import a Folder of Music or Videos…")) }
    val addWithoutFileLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Add Without a File…")) }

    /**
     * The second argument is the icon's accessibility description, not visible text.
     */
    val closeMiniReaderIconLambda: @Composable () -> Unit = { Icon(Icons.Outlined.Close, Localizer.localize("Close the Mini Reader")) }
}
