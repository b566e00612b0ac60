package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.HeatmapHelper
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersRules
import com.garrelia.core.readers.TimeReward
import java.time.LocalDate
import kotlin.math.min
import androidx.compose.material3.Text as ReaderText

/** Accent the heatmap levels are tinted from. */
private val heatmapAccent = HeatmapHelper.Rgb(0f, 0.47843137f, 1f)

/** Pager page of the statistics screen: the year heatmap for [year]. */
@Composable
private fun StatisticsYearPage(log: ReadingLog, darkTheme: Boolean, year: Int) {
    ReadingHeatmap(log, year, darkTheme)
}

private fun selectYear(state: MutableIntState, year: Int) {
    state.intValue = year
}

/** Monthly totals of the shown year as a bar chart, one bar per month. */
@Composable
private fun MonthlyTotals(log: ReadingLog, shown: Int) {
    // The review is rebuilt only when the log or the shown year changes.
    val totals = remember(log, shown) { log.buildYearReview(shown).monthlyTotals }
    // Month labels are asked for by zero-based index, 0 through 11.
    MonthlyBarChart(totals, (0 until 12).map { HeatmapHelper.monthLabel(it) })
}

private fun markShown(state: MutableState<Boolean>) {
    state.value = true
}

/** The year-in-review badge: a sparkle glyph before a single text label. */
@Composable
private fun RowScope.ReviewBadge(year: Int) {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    ReaderText(Localizer.localize("%1\$@ in Review", year.toString()))
}

private fun selectPrevious(pages: List<Int>, current: Int, onSelect: (Int) -> Unit) {
    // Out-of-range indexes give null, so at the first page nothing is selected.
    pages.getOrNull(current - 1)?.let(onSelect)
}

/** One pager page: its title, then the page content. */
@Composable
private fun PagerScope.PanePage(pages: List<Int>, content: @Composable (Int) -> Unit, index: Int) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ReaderText(
            pages[index].toString(),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        content(pages[index])
    }
}

private fun selectNext(pages: List<Int>, current: Int, onSelect: (Int) -> Unit) {
    // Past the last page getOrNull gives null and onSelect is not called.
    pages.getOrNull(current + 1)?.let(onSelect)
}

/** Draws the heatmap grid: one column per week, one cell per day; null days are skipped. */
private fun DrawScope.drawHeatmap(
    weeks: List<List<LocalDate?>>,
    log: ReadingLog,
    darkTheme: Boolean,
    emptyColor: Color,
) {
    // Cell size and spacing are derived from the canvas size and the number of week columns.
    val layout = HeatmapHelper.layout(size.width, size.height, weeks.size, density)
    // The radius is 2dp unless that exceeds a third of the cell width. At density 2 with cells 9
    // wide, it is 3, not 4.
    val corner = min(2 * density, layout.cellWidth / 3)
    weeks.forEachIndexed { column, days ->
        days.forEachIndexed { row, date ->
            if (date == null) return@forEachIndexed
            // A null level color means the day gets the empty color.
            val color = HeatmapHelper.levelColor(log.getSecondsOn(date), heatmapAccent, darkTheme)
                ?.let { Color(it.red, it.green, it.blue) }
                ?: emptyColor
            drawRoundRect(
                color = color,
                topLeft = Offset(
                    column * (layout.cellWidth + layout.spacing),
                    row * (layout.cellHeight + layout.spacing),
                ),
                size = Size(layout.cellWidth, layout.cellHeight),
                cornerRadius = CornerRadius(corner, corner),
            )
        }
    }
}

/** Draws one bar per value, scaled to [maxValue]; bars other than [highlighted] are faded. */
private fun DrawScope.drawBars(
    values: List<Double>,
    maxValue: Double,
    highlighted: Int?,
    barColor: Color,
) {
    // Dividing by at least 1 keeps an empty list from dividing by zero. Each bar takes the middle
    // 70% of its slot; with width 240 and 12 values, slot is 20 and bar 3 starts at 63, 14 wide.
    val slot = size.width / values.size.coerceAtLeast(1)
    values.forEachIndexed { index, value ->
        val barHeight = (value / maxValue).toFloat() * size.height
        // A null or negative highlight fades nothing, so every bar keeps the full color.
        val color = if (highlighted != null && highlighted >= 0 && index != highlighted) {
            barColor.copy(alpha = 0.45f)
        } else {
            barColor
        }
        // Zero and negative values draw no bar, but their slot still takes its width.
        if (value > 0.0) {
            drawRoundRect(
                color = color,
                topLeft = Offset(index * slot + slot * 0.15f, size.height - barHeight),
                size = Size(slot * 0.7f, barHeight),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
    }
}

/** A reward as a sentence: its period, then its minutes. */
private fun rewardLine(reward: TimeReward): CharSequence =
    Localizer.localize("%1\$@ for %2\$@ minutes", ReadersRules.describePeriod(reward.days), reward.minutes)
