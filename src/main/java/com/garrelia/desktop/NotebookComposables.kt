/*
 * Supplies Compose label lambdas for create, cancel and title slots, each showing Text of what
 * Localizer.localize returns for its fixed key.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

class NotebookComposables {
    companion object {
        /**
         * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 Button
         * content; localize runs at composition, not when this getter is called.
         */
        fun getCreateLabel(): @Composable RowScope.() -> Unit = {
            Text(Localizer.localize("Create"))
        }

        fun getCancelLabel(): @Composable RowScope.() -> Unit = {
            Text(Localizer.localize("Cancel"))
        }

        fun getTitleLabel(): @Composable () -> Unit = {
            Text(Localizer.localize("Title"))
        }
    }
}
