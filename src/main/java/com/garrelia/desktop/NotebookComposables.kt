package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

class NotebookComposables {
    companion object {
        /**
         * Localizer.t runs inside the returned lambda, so the text is looked up on each
         * composition; RowScope fits button content slots.
         */
        fun getCreateLabel(): @Composable RowScope.() -> Unit = {
            TextLabel(Localizer.localize("Create"))
        }

        fun getCancelLabel(): @Composable RowScope.() -> Unit = {
            TextLabel(Localizer.localize("Cancel"))
        }

        fun getTitleLabel(): @Composable () -> Unit = {
            TextLabel(Localizer.localize("Title"))
        }
    }
}
