package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

// Extracted singleton Composable lambda wrappers

internal object HomeListsSingletons {

    /**
     * One shared instance serves every use; translate still runs each time the lambda composes,
     * not when the object is created.
     */
    val tryAgainLambda: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Try Again"))
    }

    val countryAndSitesLambda: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Country and Sites…"))
    }

    val doneLambda: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Done"))
    }

    val countryAndSitesTitleLambda: @Composable () -> Unit = {
        TextLabel(Localizer.localize("Country and Sites"))
    }

    /**
     * Fixed 560dp width with its own scroll state, so a long sites list scrolls inside this
     * column.
     */
    val sitesColumnLambda: @Composable () -> Unit = {
        Column(modifier = Modifier.width(560.dp).verticalScroll(rememberScrollState())) { countryAndSites() }
    }

    val automaticLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Automatic")) }

    val saveLambda: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Save"))
    }
}
