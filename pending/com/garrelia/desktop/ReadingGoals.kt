package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.HeatmapHelper
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersRules
import androidx.compose.material3.Text as TextLabel

@Composable
fun Heatmap(log: ReadingLog, year: Int, dark: Boolean) {
    // build the week grid once per year; only redo when the year changes
    val weeks = remember(year) { HeatmapHelper.buildWeeks(year) }
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    Canvas(Modifier.fillMaxWidth().height(110.dp)) { drawHeatmapGrid(weeks, log, dark, track, this) }
}

@Composable
private fun Bars(values: List<Double>, names: List<String>, highlighted: Int? = null) {
    val color = MaterialTheme.colorScheme.primary
    // Floor of 1.0 keeps the bar scale positive when the list is empty or all zero; values [0.4,
    // 0.2] are drawn against 1.0, not 0.4.
    val top = (values.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(110.dp)) { drawBarChart(values, top, highlighted, color, this) }
        Row(Modifier.fillMaxWidth()) {
            // Each label takes an equal share of the width, so it lines up with one bar when names
            // and values are the same length.
            for (n in names) {
                TextLabel(
                    n,
                    Modifier.weight(1f),
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** The source rows of the rules sheet: each kind of time with its live requirement,
 *  hiding the kinds that have no goal. */
private fun buildSourceRows(rules: ReadersRules): List<Pair<String, String>> {
    val sources = listOf(
        Localizer.localize("Reading") to rules.readLimits,
        Localizer.localize("In the app") to rules.appLimits,
        Localizer.localize("In the chat of a club you run") to rules.adminLimits,
    )
    // Kinds with no limits are dropped; the rest keep the order listed above.
    return sources
        .filter { (_, limits) -> limits.isNotEmpty() }
        .map { (name, limits) ->
            name to limits.joinToString(", ") { it.formatRuleDuration() }
        }
}

/** The caveats under the table: the reading-counting explanation (only when the
 *  strictest reading goal stacks), then the always-true lines. */
private fun buildFootnote(rules: ReadersRules): String {
    var parts = mutableListOf<String>()
    // The last reading limit is taken as the strictest; with no reading limits this is null and
    // the reading sentence is skipped.
    val strictest = rules.readLimits.lastOrNull()?.minutes
    if (strictest != null) {
        val earned = rules.usageDaysFor(strictest, strictest)
        // The sentence appears only when reading the strictest minutes earns more days than zero
        // reading minutes at the same limit.
        if (earned > rules.usageDaysFor(0, strictest)) {
            parts.add(
                Localizer.localize(
                    "Reading in the app counts as time in the app too, so %1\$@ minutes of reading earns %2\$@ in a day.",
                    strictest, ReadersRules.dayLabel(earned),
                )
            )
        }
    }
    parts.add(Localizer.localize("Supporting the app or a tip raises what a day earns. Your goals above do not change any of this."))
    parts.add(Localizer.localize("Active days raise your level and badges. They need a sign-in, and time spent offline counts if you are back online within %1\$@ days.", rules.activityOfflineDays))
    // Parts are separated by a blank line; the two fixed lines mean the result is never empty.
    return parts.joinToString("\n\n")
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun SemanticsPropertyReceiver.describeStatistics() {
    contentDescription = Localizer.localize("Reading Statistics")
}

private fun ActionDispatcher.applyDefaultSelection() {
    openScreen(DesktopScreen.Statistics)
}
