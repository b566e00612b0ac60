/*
 * Keeps the Composable content of buttons and dialogs as values of one object, so each lambda is
 * built once and reused by every composition that passes it. Most show one label through
 * Localizer.localize, which runs each time they compose. sitesColumnLambda puts countryAndSites
 * into a scrolling column, which reads topListViewModel from LocalAppState, writes the typed
 * country to topLists and shows one switch per site.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Extracted singleton Composable lambda wrappers

internal object HomeListsSingletons {

    val tryAgainLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Try Again"))
    }

    val countryAndSitesLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Country and Sites…"))
    }

    val doneLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    val countryAndSitesTitleLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Country and Sites"))
    }

    /**
     * The fixed width and vertical scroll keep a long site list in a bounded, scrollable area
     * instead of letting the column grow with every site.
     */
    val sitesColumnLambda: @Composable () -> Unit = {
        Column(modifier = Modifier.width(560.dp).verticalScroll(rememberScrollState())) { countryAndSites() }
    }

    val automaticLambda: @Composable () -> Unit = { Text(Localizer.localize("Automatic")) }

    val saveLambda: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Save"))
    }
}

/**
 * The country Home's top lists are for (a country code; empty lets the app find it) and the sites
 * they come from, each switched on or off: the sites the country offers, then the others.
 */
@Composable
internal fun countryAndSites() {
    val model = LocalAppState.current.topListViewModel
    val lists = model.topLists
    // Holds the raw text, so the field shows what was typed while the lists get a cleaned code;
    // remember has no key, so chosenCountry is read only on first composition.
    var country by remember { mutableStateOf(lists.chosenCountry.orEmpty()) }
    OutlinedTextField(country, { value ->
        country = value
        // Runs on every keystroke: " de " becomes "DE", and a blank entry such as "  " trims to
        // empty and is sent as null.
        lists.setChosenCountry(value.trim().uppercase().ifEmpty { null })
    }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(Localizer.localize("Country (a code, such as DE)")) })
    Text(Localizer.localize(lists.countrySourceText), style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    (lists.availableSites + lists.availableToAdd).forEach { source ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name and description all the width the switch leaves, pushing
            // the switch to the row's end.
            Column(Modifier.weight(1f)) {
                Text(source.displayName)
                Text(model.describe(source, false), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The checked state comes from model.isSelected, not from the click, so the switch
            // shows a change only once the model reports it.
            Switch(model.isSelected(source), { lists.setSiteEnabled(source, it) })
        }
    }
}
