/*
 * Renders the reading-goals panel and the reading-statistics screen with Compose, plus the Canvas
 * drawing helpers both use. GoalsPanel reads the ReadingLog and book rows from LocalAppState and
 * shows two things: today's minutes as a ring with a Sunday-start week strip, and the count of
 * book rows against the yearly goal. It also opens a dialog that parses both goals from text and
 * saves them through updateReadingLog. StatisticsScreen keeps two years in state: selectedYear,
 * where 0 means all years, and carouselYear. In the all-years view, two pagers and their arrow
 * buttons share carouselYear and are kept in step by LaunchedEffects. Heatmaps and bar charts are
 * drawn by DrawScope extensions from values that HeatmapHelper and ReadingLog compute.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import com.garrelia.core.readers.TimeReward
import java.time.LocalDate
import kotlin.math.min
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.AppLocale
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import com.garrelia.core.home.ReadingRanges
import androidx.compose.material3.Text
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.luminance
import com.garrelia.core.model.BookRecord
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import kotlin.math.roundToInt
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.garrelia.core.home.GoalEntry
import androidx.compose.material3.OutlinedTextField

/**
 * Draws one calendar year as a day heatmap in a full-width, 110 dp tall Canvas. Days with no color
 * from HeatmapHelper.colorFor get the faint track color.
 */
@Composable
fun Heatmap(log: ReadingLog, year: Int, dark: Boolean) {
    // build the week grid once per year; only redo when the year changes
    val weeks = remember(year) { HeatmapHelper.buildWeeks(year) }
    // The onSurface color at 12% alpha, used as the empty-cell color inside drawHeatmap.
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    Canvas(Modifier.fillMaxWidth().height(110.dp)) { drawHeatmap(weeks, log, dark, track) }
}

/**
 * Bar chart with a row of labels under it. The labels are laid out apart from the bars, so the two
 * counts may differ, as in the time-of-day chart, which passes four labels. A bar is faded only
 * when highlighted is a non-negative index and the bar is not that index.
 */
@Composable
private fun Bars(values: List<Double>, names: List<String>, highlighted: Int? = null) {
    val color = MaterialTheme.colorScheme.primary
    // The scale top is the largest value but never below 1.0, so an empty or all-zero list divides
    // by 1 rather than 0. For example, [0.5, 0.2] gives bars at half and a fifth of the height,
    // while [120.0, 60.0] gives full and half height.
    val top = (values.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(110.dp)) { drawBars(values, top, highlighted, color) }
        Row(Modifier.fillMaxWidth()) {
            // Each label takes an equal share of the width and is kept to one unwrapped line, so
            // long names are cut rather than pushing the row taller.
            for (n in names) {
                Text(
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
    // Pairs each localized source name with its list of TimeReward limits from the rules, in a
    // fixed order: reading, app, then club chat.
    val sources = listOf(
        Localizer.localize("Reading") to rules.readLimits(),
        Localizer.localize("In the app") to rules.appLimits(),
        Localizer.localize("In the chat of a club you run") to rules.adminLimits(),
    )
    // Sources whose limit list is empty are dropped. Each remaining source becomes one string of
    // its rewards joined by ", ", for example "<days> for 10 minutes, <days> for 30 minutes".
    return sources
        .filter { (_, limits) -> limits.isNotEmpty() }
        .map { (name, limits) ->
            name to limits.joinToString(", ") { rewardLine(it) }
        }
}

/** The caveats under the table: the reading-counting explanation (only when the
 *  strictest reading goal stacks), then the always-true lines. */
private fun buildFootnote(rules: ReadersRules): String {
    // Paragraphs are collected in display order. The reading one, when present, always comes
    // first.
    var parts = mutableListOf<String>()
    // Takes the minutes of the last entry of readLimits. When there are no reading limits this is
    // null, and the reading paragraph is skipped.
    val strictest = rules.readLimits().lastOrNull()?.minutes
    if (strictest != null) {
        // Compares usageDaysFor with the minutes as the first argument against usageDaysFor with 0
        // there. The paragraph appears only when the first result is strictly larger. Equal
        // results add nothing.
        val earned = rules.usageDaysFor(strictest, strictest)
        if (earned > rules.usageDaysFor(0, strictest)) {
            parts.add(
                Localizer.localize(
                    "Reading in the app counts as time in the app too, so %1\$@ minutes of reading earns %2\$@ in a day.",
                    strictest, ReadersRules.formatDays(earned),
                )
            )
        }
    }
    // These two paragraphs are added whatever the rules hold, so the footnote is never empty.
    parts.add(Localizer.localize("Supporting the app or a tip raises what a day earns. Your goals above do not change any of this."))
    // The number of offline days comes from rules.activityOfflineDays, so the text follows the
    // live rules.
    parts.add(Localizer.localize("Active days raise your level and badges. They need a sign-in, and time spent offline counts if you are back online within %1\$@ days.", rules.activityOfflineDays))
    // A blank line separates the paragraphs, giving one Text with visual spacing.
    return parts.joinToString("\n\n")
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * GoalsPanel reads this to decide whether to compose the goals dialog.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Accessibility label for GoalsPanel's Statistics button.
 */
private fun SemanticsPropertyReceiver.describeStatistics() {
    contentDescription = Localizer.localize("Reading Statistics")
}

/**
 * Called by the Statistics button in GoalsPanel. It hands DesktopScreen.Statistics to the
 * dispatcher's addItem.
 */
private fun ActionDispatcher.applyDefaultSelection() {
    addItem(DesktopScreen.Statistics)
}

/** Accent the heatmap levels are tinted from. */
private val heatmapAccent = HeatmapHelper.Rgb(0f, 0.47843137f, 1f)

/** Pager page of the statistics screen: the year heatmap for [year]. */
@Composable
private fun ReadingLogContent(log: ReadingLog, darkTheme: Boolean, year: Int) {
    // Used as the page body of the days-read pager, one heatmap per year.
    Heatmap(log, year, darkTheme)
}

/**
 * Writes the year into the given int state.
 */
private fun selectYear(state: MutableIntState, year: Int) {
    state.intValue = year
}

/** Monthly totals of the shown year as a bar chart, one bar per month. */
@Composable
private fun YearHeatmap(log: ReadingLog, shown: Int) {
    // Remembered per log and year, so the year review is rebuilt only when either changes. The
    // months list is paired with twelve month names, index 0 through 11.
    val totals = remember(log, shown) { log.buildYearReview(shown).months }
    Bars(totals, (0 until 12).map { HeatmapHelper.monthName(it) })
}

private fun markShown(state: MutableState<Boolean>) {
    state.value = true
}

/** The year-in-review badge: a sparkle glyph before a single text label. */
@Composable
private fun RowScope.ReviewBadge(year: Int) {
    // The icon has no content description; the label text beside it is what is read out.
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(Localizer.localize("%1\$@ in Review", year.toString()))
}

/**
 * Calls onSelect with the previous page's value, if there is one. With pages [2022, 2023] and
 * current 0, getOrNull(-1) is null and nothing is called.
 */
private fun selectPrevious(pages: List<Int>, current: Int, onSelect: (Int) -> Unit) {
    pages.getOrNull(current - 1)?.let(onSelect)
}

/** One pager page: its title, then the page content. */
@Composable
private fun PagerScope.PanePage(pages: List<Int>, content: @Composable (Int) -> Unit, index: Int) {
    // A 6 dp gap separates the page's year title from its content.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is the page value itself, as plain text, for example "2023".
        Text(
            pages[index].toString(),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        content(pages[index])
    }
}

/**
 * Calls onSelect with the next page's value, if there is one. At the last index, getOrNull returns
 * null and onSelect is not called.
 */
private fun selectNext(pages: List<Int>, current: Int, onSelect: (Int) -> Unit) {
    pages.getOrNull(current + 1)?.let(onSelect)
}

/** Draws the heatmap grid: one column per week, one cell per day; null days are skipped. */
private fun DrawScope.drawHeatmap(
    weeks: List<List<LocalDate?>>,
    log: ReadingLog,
    darkTheme: Boolean,
    emptyColor: Color,
) {
    // The cell size and gap come from the canvas size, the number of week columns and the screen
    // density, so the grid fills the available width.
    val layout = HeatmapHelper.computeCellLayout(size.width, size.height, weeks.size, density)
    // The corner radius is 2 dp in pixels, but never more than a third of the cell width. For
    // example, at density 2 with 3 px cells it is min(4, 1) = 1.
    val corner = min(2 * density, layout.cellWidth / 3)
    // x comes from the week index and y from the day's index within the week. With cellWidth 10
    // and spacing 2, column 3 starts at x = 36.
    weeks.forEachIndexed { column, days ->
        days.forEachIndexed { row, date ->
            if (date == null) return@forEachIndexed
            // colorFor maps the day's seconds to a tint of heatmapAccent for the theme. A null
            // result falls back to emptyColor. An Rgb result becomes an opaque Compose Color.
            val color = HeatmapHelper.colorFor(log.getSecondsOn(date), heatmapAccent, darkTheme)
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
    // Each value gets an equal slot. The size is at least 1 so an empty list does not divide by
    // zero. For example, 600 px and 12 values give 50 px slots.
    val slot = size.width / values.size.coerceAtLeast(1)
    values.forEachIndexed { index, value ->
        val barHeight = (value / maxValue).toFloat() * size.height
        // A negative highlight, such as the -1 that indexOfFirst returns when nothing matches,
        // leaves every bar at full color.
        val color = if (highlighted != null && highlighted >= 0 && index != highlighted) {
            barColor.copy(alpha = 0.45f)
        } else {
            barColor
        }
        // Values of zero or below draw nothing. A drawn bar fills the middle 70% of its slot. With
        // 50 px slots, bar 2 starts at x = 107.5 and is 35 px wide.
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
    Localizer.localize("%1\$@ for %2\$@ minutes", ReadersRules.formatDays(reward.days), reward.minutes)

/**
 * Same RGB components as heatmapAccent.
 */
private val accentRgb = HeatmapHelper.Rgb(0.0f, 0.47843137f, 1.0f)

/**
 * Goals card pair and finished-books row. It reads the reading log, the book rows and today's date
 * on each composition. The goals dialog is composed only while pickerOpen is true.
 */
@Composable
fun GoalsPanel() {
    val appState = LocalAppState.current
    val navigation = LocalActions.current
    val log = appState.readingLog
    // Read during composition, so "today" is the date of the latest recomposition.
    val today = LocalDate.now()
    // The number of these rows is shown as the books read this year and drives the yearly progress
    // bar.
    val books = appState.buildBookRows()
    // Remembered so the flag survives recomposition. Adjust sets it to true, and dismissing or
    // saving the dialog sets it back to false.
    val pickerOpen = remember { mutableStateOf(false) }
    // Card look shared by the two goal columns.
    val cardModifier = Modifier
        .clip(RoundedCornerShape(18.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(16.dp)

    // The panel is capped at 720 dp wide and padded on three sides, with no bottom padding.
    Column(
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .padding(start = 24.dp, top = 20.dp, end = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Localizer.localize("Reading Goals"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Statistics opens the statistics screen through the action dispatcher.
            TextButton(
                onClick = { navigation.applyDefaultSelection() },
                modifier = Modifier.semantics { describeStatistics() }
            ) { Text(Localizer.localize("Statistics")) }
            // Adjust only flips pickerOpen. The dialog itself is composed at the end of
            // GoalsPanel.
            TextButton(
                onClick = { openGoalsDialog(pickerOpen) },
                modifier = Modifier.semantics { adjustGoalsSemantics() }
            ) { Text(Localizer.localize("Adjust")) }
        }
        Spacer(Modifier.height(8.dp))
        val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)
        // Minimum intrinsic height, together with fillMaxHeight on both cards, makes the two cards
        // as tall as the taller one.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().then(cardModifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The ring, the number and the "of N min" text are replaced for accessibility by
                // one description from todayReadingSemantics.
                Box(
                    modifier = Modifier.size(110.dp).clearAndSetSemantics { todayReadingSemantics(log, today) },
                    contentAlignment = Alignment.Center,
                ) {
                    val primary = MaterialTheme.colorScheme.primary
                    // The goal progress drives the ring's sweep. At zero only the track is drawn.
                    val todayFraction = log.getGoalProgress(today).toFloat()
                    Canvas(modifier = Modifier.fillMaxSize()) { drawProgressRing(trackColor, primary, todayFraction) }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(log.getMinutesOn(today).toString(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        Text(Localizer.localize("of %1\$@ min", log.dailyGoalMinutes), style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(Localizer.localize("Today"), fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Week strip starting on Sunday; a filled dot marks a day whose goal was met.
                val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                // An empty clearAndSetSemantics block hides the seven dots and letters from
                // accessibility.
                Row(
                    modifier = Modifier.clearAndSetSemantics { emptySemantics() },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Seven days from the Sunday, including days after today. On a Wednesday, for
                    // example, offsets 4 to 6 are the coming Thursday to Saturday.
                    for (offset in 0..6) {
                        val day = weekStart.plusDays(offset.toLong())
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                modifier = Modifier.size(12.dp).clip(CircleShape)
                                    .background(if (log.isGoalMet(day)) MaterialTheme.colorScheme.primary else trackColor)
                            )
                            // One-letter weekday names in the app locale rather than the system
                            // default.
                            Text(day.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, AppLocale.locale()), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // A positive streak shows the streak length. Zero shows the daily goal as a prompt
                // instead.
                val streak = log.getCurrentStreak(today)
                Text(if (streak > 0) Localizer.localize("%1\$@-day streak", streak) else Localizer.localize("Read %1\$@ minutes a day", log.dailyGoalMinutes), style = MaterialTheme.typography.bodySmall)
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().then(cardModifier),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The count shown is the number of book rows, set large as the card's headline.
                Text(books.size.toString(), fontSize = 52.sp, fontWeight = FontWeight.Bold)
                Text(Localizer.localize("of %1\$@ books this year", log.yearlyGoalBooks), fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // progressFraction gives a value between 0 and 1. drawNothing removes the stop dot
                // at the end of the track.
                LinearProgressIndicator(
                    progress = { progressFraction(books, log) },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    trackColor = trackColor,
                    drawStopIndicator = { drawNothing() },
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    Localizer.localize("When you finish a book, right-click its cover under Continue Reading and choose “Mark as Finished”."),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // The books finished this year, under the goals.
    FinishedRow()
    // Composed after the panel and the row. Its dismiss callback clears pickerOpen, which removes
    // the dialog on the next composition.
    if (readFlag(pickerOpen)) {
        goalsDialog { closeGoalsDialog(pickerOpen) }
    }
}

// Row of books finished this year, shown below a heading; nothing is shown when the list is empty.
@Composable
fun FinishedRow() {
    // Reads the app state, the actions and the book rows. The selected year is read only as an
    // effect key.
    val library = LocalAppState.current
    val services = LocalActions.current
    val bookRecords = library.buildBookRows()
    val readingLog = library.readingLog
    val selectedYear = library.selectedYear
    // Recompute the finished list whenever the reading log or the selected year changes.
    LaunchedEffect(readingLog, selectedYear) {
        // The effect is keyed on the log and the selected year, so it is cancelled and restarted
        // whenever either changes.
        library.refreshFinishedBooks()
    }
    // This return comes after the effect is registered, so the refresh still runs while there are
    // no rows.
    if (bookRecords.isEmpty()) return
    Text(
        Localizer.localize("Finished This Year"),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 0.dp, bottom = 8.dp),
    )
    // The 24 dp horizontal padding lines the first cover up with the heading's start padding.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Capped by the readers' rules inside addReadingLogItems.
        addReadingLogItems(bookRecords, library, services)
    }
}

@Composable
private fun goalsDialog(dismiss: () -> Unit) {
    // The dialog is composed only while open, so these text states are seeded from the saved goals
    // each time it opens.
    val library = LocalAppState.current
    val goalTextState = remember { mutableStateOf(library.readingLog.dailyGoalMinutes.toString()) }
    val goalInputState = remember { mutableStateOf(library.readingLog.yearlyGoalBooks.toString()) }
    // Inputs outside their allowed range count as invalid (null).
    val goalMinutes = goalTextState.value.trim().toIntOrNull()?.takeIf { it in ReadingRanges.speedRange }
    val targetBooks = goalInputState.value.trim().toIntOrNull()?.takeIf { it in ReadingRanges.paceRange }

    // A click outside the dialog, or a dismiss, runs the same callback as Cancel and writes
    // nothing.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { goalsConfirmButton(library, goalMinutes, targetBooks, dismiss) },
        dismissButton = { goalsCancelButton(dismiss) },
        title = { ReadingGoalsComposables.readingGoalsTitle() },
        text = {
            GoalsDialogBody(
                goalMinutes,
                targetBooks,
                goalTextState,
                goalInputState,
            )
        },
    )
}

// The statistics page of the reading goals screen: the year strip,
// the summary tiles, the charts, the time-of-day and per-book sections.
@Composable
fun StatisticsScreen() {
    // Year selector, summary tiles, heatmaps, charts and per-book times. All of them are driven by
    // selectedYear, or by carouselYear in the all-years view.
    val state = LocalAppState.current
    val readingLog = state.readingLog
    val currentYear = LocalDate.now().year
    // 0 selects the lifetime view; any other value is a calendar year.
    var selectedYear by remember { mutableIntStateOf(currentYear) }
    // The year the pagers and the year-in-review button follow while all years are selected.
    var carouselYear by remember { mutableIntStateOf(currentYear) }
    val isAllYearsSelected = selectedYear == 0
    // Keyed on the log and the selection, so switching years or logging new time rebuilds the
    // summary.
    val stats = remember(readingLog, selectedYear) {
        if (selectedYear == 0) readingLog.buildLifetimeReview() else readingLog.buildYearReview(selectedYear)
    }
    // In the lifetime view the year shown follows the carousel.
    val displayYear = if (isAllYearsSelected) carouselYear else selectedYear
    // Only this review feeds the year-in-review dialog, so the dialog always shows a single year,
    // even in the lifetime view.
    val displayReview = remember(readingLog, displayYear) { readingLog.buildYearReview(displayYear) }
    // Whether the year in review dialog is open.
    var yearInReviewShown by remember { mutableStateOf(false)}
    // allBooks is read inside remember, so the map is rebuilt only when retryCount or readingLog
    // changes. The reading log names books by their key.
    val books = remember(state.retryCount, readingLog) { state.allBooks.associateBy(BookRecord::key) }
    // Backgrounds with luminance below 0.5 count as dark. The heatmap colors and caption are
    // chosen for that case.
    val darkPicture = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Every year worth paging through, newest first, current year always present.
    val years = (readingLog.years + currentYear).toSet().sortedDescending()
    val oldestFirst = years.reversed()
    // If carouselYear is not among the years, indexOf gives -1, which is raised to page 0.
    val initialPage = oldestFirst.indexOf(carouselYear).coerceAtLeast(0)
    // Two pagers over the same years, oldest first: one for the days read, one for the months.
    val yearPager   = rememberPagerState(initialPage) { oldestFirst.size }
    val monthsPager = rememberPagerState(initialPage) { oldestFirst.size }
    // Keep the carousel year in step once a swipe settles.
    LaunchedEffect(yearPager.settledPage) {
        // getOrNull skips a settled page outside the list, so carouselYear always holds a listed
        // year.
        oldestFirst.getOrNull(yearPager.settledPage)?.let { carouselYear = it }}
    LaunchedEffect(monthsPager.settledPage) {
        oldestFirst.getOrNull(monthsPager.settledPage)?.let { carouselYear = it }}
    // Scroll both pagers to the carousel year when it changes.
    LaunchedEffect(carouselYear, oldestFirst) {
        val page = oldestFirst.indexOf(carouselYear)
        // A year missing from the list leaves both pagers where they are.
        if (page < 0) return@LaunchedEffect
        // The pager already on the page is not animated again. After a swipe, only the other pager
        // scrolls to follow.
        if (yearPager.currentPage != page) yearPager.animateScrollToPage(page)
        if (monthsPager.currentPage != page) monthsPager.animateScrollToPage(page)}

    if (yearInReviewShown) {
        // The close callback clears the flag, which removes the dialog on the next composition.
        YearInReviewDialog(displayReview, books, { yearInReviewShown = false })}

    Column(Modifier.fillMaxSize()) {
        // Page title bar. The scrolling body below it takes the remaining height.
        TopBar(Localizer.localize("Reading Statistics"))

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .widthIn(max = 760.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The year strip scrolls sideways when the years overflow. All Years sets selectedYear
            // to 0.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                TextButton(onClick = { selectedYear = 0 }) {
                    AllYearsItem(isAllYearsSelected)}
                // Each chip selects its calendar year and leaves the lifetime view.
                years.forEach { year ->
                    TextButton(onClick = { selectedYear = year }) {
                        YearChip(year, selectedYear)}}
            }

            // Label under the strip naming the current selection.
            Text(
                if (isAllYearsSelected) Localizer.localize("All Years") else selectedYear.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )

            // The headline numbers
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Four tiles share the row equally, each showing a value over a localized name.
                Tile(HeatmapHelper.formatDuration(stats.seconds), Localizer.localize("Read"),                  Modifier.weight(1f))

                Tile(stats.finished.size.toString(),                       Localizer.localize("Books Finished"),        Modifier.weight(1f))

                Tile(stats.daysRead.toString(),                            Localizer.localize("Days Read"),             Modifier.weight(1f))

                Tile(HeatmapHelper.formatDays(stats.longestStreak),           Localizer.localize("Longest Streak"),        Modifier.weight(1f))
            }

            // Shown only in the lifetime view
            if (isAllYearsSelected) { Heading(Localizer.localize("Year by Year"))
                // Reviews in the years' newest-first order, rebuilt only when the log or the year
                // list changes.
                val ordered = remember(readingLog, years) { years.map(readingLog::buildYearReview) }
                // The lists are reversed so the oldest year is on the left. The carousel year's
                // bar is highlighted, and if it is missing from the list, indexOfFirst gives -1
                // and nothing fades.
                Bars(
                    ordered.reversed().map(ReadingLog.YearReview::seconds),
                    ordered.reversed().map { it.year.toString() },
                    ordered.reversed().indexOfFirst { it.year == carouselYear })

                // Rows are newest first. Clicking a row selects that year and leaves the lifetime
                // view.
                ordered.forEach { year ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { selectedYear = year.year }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = year.year.toString(),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold
                        )
                        Column(horizontalAlignment = Alignment.End) {
                            Text(HeatmapHelper.formatDuration(year.seconds))
                            Text(
                                text = Localizer.localize("%1\$@ read · %2\$@ finished",
                                    HeatmapHelper.formatDays(year.daysRead), year.finished.size),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            Heading(Localizer.localize("Days Read"))

            // In the lifetime view, a pager with arrows shows one year's heatmap per page and
            // keeps carouselYear in step. Otherwise a single heatmap of the selected year is
            // shown.
            if (isAllYearsSelected) { Pane(yearPager, oldestFirst, { carouselYear = it }) { year ->
                ReadingLogContent(readingLog, darkPicture, year) }
            } else {
                Heatmap(readingLog, selectedYear, darkPicture) }
            // The caption depends on both the view and the theme.
            Text(HeatmapHelper.heatmapCaption(isAllYearsSelected, darkPicture),
                style = MaterialTheme.typography.bodySmall)

            Heading(Localizer.localize("By Month"))

            // A second pager over the same years shows monthly bars and shares carouselYear with
            // the heatmap pager.
            if (isAllYearsSelected) { Pane(monthsPager, oldestFirst, { carouselYear = it }) { year ->
                YearHeatmap(readingLog, year) }
                Text(Localizer.localize("Swipe across for another year."), style = MaterialTheme.typography.bodySmall)
            } else { Bars(
                stats.months,
                (0 until 12).map(HeatmapHelper::monthName))
            }

            Heading(Localizer.localize("By Time of Day"))
            // The four labels 0, 6, 12 and 18 each take a quarter of the width under the hour
            // bars.
            Bars(stats.hours, listOf(0, 6, 12, 18).map(HeatmapHelper::formatHour))
            // With no peak hour, the sentence is left out.
            stats.peakHour?.let { hour ->
                Text(Localizer.localize("Read most around %1\$@.", HeatmapHelper.formatHour(hour)),
                    style = MaterialTheme.typography.bodySmall) }

            Heading(Localizer.localize("Time per Book"))
            // Lifetime totals in the all-years view, otherwise only the selected year.
            val top = if (isAllYearsSelected) readingLog.getTopBooks() else readingLog.getTopBooks(selectedYear) 
            // The empty message differs between the lifetime and single-year views.
            if (top.isEmpty()) { Text(if (isAllYearsSelected) Localizer.localize("No book read yet.") else Localizer.localize("No book read this year yet."))}
            top.forEach { (bookId, seconds) -> Row(verticalAlignment = Alignment.CenterVertically) {
                // A logged key with no matching record falls back to the placeholder title.
                val record = books[bookId]
                // Stands in for a book that is no longer there
                Text(record?.title ?: Localizer.localize("A book no longer here"), Modifier.weight(1f))
                // Finished books get a small marker, padded with two spaces before the duration.
                if (readingLog.isFinished(bookId)) { Text(Localizer.localize("Finished") + "  ",
                    style = MaterialTheme.typography.bodySmall) }
                Text(HeatmapHelper.formatDuration(seconds))
                }
            }

            // Opens the year in review for the year shown.
            HorizontalDivider()
            // Opens the review of displayYear, which is the carousel year in the lifetime view.
            TextButton(onClick = { yearInReviewShown = true }, contentPadding = PaddingValues(0.dp)) {
                ReviewBadge(displayYear)}

            Spacer(Modifier.height(24.dp))
        }
    }
}

// Pager with previous/next buttons on either side; the buttons pick the neighbouring pane.
@Composable
private fun Pane(pager: PagerState, panes: List<Int>, choose: (Int) -> Unit, page: @Composable (Int) -> Unit) {
    // Arrow buttons flank the pager, which takes the remaining width.
    Row(verticalAlignment = Alignment.CenterVertically) {
        val currentPage = pager.currentPage
        // Picks the previous year through choose, and the carousel effect then animates the pager.
        // The button is disabled on page 0, so index -1 is never read.
        IconButton(
            onClick = remember(panes, currentPage, choose) { { choose(panes[currentPage - 1]) } },
            enabled = currentPage > 0,
        ) {
            Icon(Icons.Rounded.KeyboardArrowLeft, null)
        }
        // Page index i shows panes[i], so the pager order matches the list order, oldest first.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            page(panes[index])
        }
        // Disabled on the last page, so currentPage + 1 stays within panes.
        IconButton(
            onClick = remember(panes, currentPage, choose) { { choose(panes[currentPage + 1]) } },
            enabled = currentPage < panes.size - 1,
        ) {
            Icon(Icons.Rounded.KeyboardArrowRight, null)
        }
    }
}

@Composable
private fun Heading(text: String) {
    // Section heading used between the statistics blocks.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun Tile(value: String, name: String, modifier: Modifier) {
    // A rounded surface-variant card holding a bold value above its name.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(name, style = MaterialTheme.typography.bodySmall)
    }
}

/** Opens the reading-goals editor. */
private fun openGoalsDialog(goalsDialog: MutableState<Boolean>) {
    goalsDialog.value = true
}

/** Describes the button that opens the goals editor. */
private fun SemanticsPropertyReceiver.adjustGoalsSemantics() {
    contentDescription = Localizer.localize("Adjust Reading Goals")
}

/** Announces today's read minutes against the daily goal. */
private fun SemanticsPropertyReceiver.todayReadingSemantics(log: ReadingLog, today: LocalDate?) {
    // The caller must pass a non-null date. GoalsPanel passes LocalDate.now().
    contentDescription = Localizer.localize(
        "Today: %1\$@ of %2\$@ minutes read",
        log.getMinutesOn(today!!),
        log.dailyGoalMinutes,
    )
}

/**
 * Draws the goal progress ring into [this]: a full-circle track,
 * and the filled portion from the top, clockwise.
 */
private fun DrawScope.drawProgressRing(trackColor: Color, progressColor: Color, progress: Float) {
    // The stroke is 9 dp. Insetting by half the stroke keeps it inside the canvas. At density 1 in
    // a 110 px box, the arc box is 101 px at (4.5, 4.5).
    val stroke = 9.dp.toPx()
    val inset = stroke / 2f
    val arcSize = Size(size.width - stroke, size.height - stroke)
    val arcTopLeft = Offset(inset, inset)
    // The track is a full circle drawn under the progress arc.
    drawArc(
        color = trackColor,
        startAngle = 0f,
        sweepAngle = 360f,
        useCenter = false,
        topLeft = arcTopLeft,
        size = arcSize,
        style = Stroke(width = stroke),
    )
    // -90 degrees is twelve o'clock, and a positive sweep runs clockwise. Progress 0.5 sweeps 180
    // degrees to six o'clock, with round ends.
    if (progress > 0f) {
        drawArc(
            color = progressColor,
            startAngle = -90f,
            sweepAngle = 360f * progress,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/** Semantics block that sets nothing. */
private fun SemanticsPropertyReceiver.emptySemantics() {}

/**
 * Rows over the yearly goal, with the goal raised to at least 1 and the result clamped to 0..1.
 * For example, 5 of 20 gives 0.25, 30 of 20 gives 1.0, and a goal of 0 divides by 1.
 */
private fun progressFraction(entries: List<*>, log: ReadingLog): Float =
    (entries.size.toFloat() / maxOf(log.yearlyGoalBooks, 1))
        .coerceIn(0f, 1f)

/** Draw block that draws nothing. */
private fun DrawScope.drawNothing() {}

/**
 * Clears the flag so GoalsPanel stops composing the dialog.
 */
private fun closeGoalsDialog(goalsDialog: MutableState<Boolean>) {
    goalsDialog.value = false
}

/** The recently-read rows, capped by the readers' rules. */
private fun LazyListScope.addReadingLogItems(
    entries: List<GoalEntry>,
    controller: LibraryController,
    onSelected: ActionDispatcher,
) {
    // The desktop cover limit comes from the current readers' rules. take keeps the first entries
    // in list order.
    val limit = ReadersRules.current.goalCoversFor(phone = false)
    val visibleEntries = entries.take(limit)
    // The row content is built once per call and shared by every item.
    val rows = LazyGoalItems(visibleEntries, controller, onSelected)
    // Keys from itemKey let the lazy row keep item identity when entries move.
    items(visibleEntries.size, key = { itemKey(visibleEntries[it]) }) { index ->
        rows.content(this, index)
    }
}

/** Confirm saves the entered values and closes the dialog; it does nothing while a value is missing. */
@Composable
private fun goalsConfirmButton(
    controller: LibraryController,
    minutes: Int?,
    books: Int?,
    onDismiss: () -> Unit,
) {
    // Remembered per controller, values and callback, so the lambda always captures the latest
    // parsed goals.
    val save = remember(controller, minutes, books, onDismiss) {
        {
            // Repeats the enabled check, so a null value never reaches withGoals.
            if (minutes != null && books != null) {
                // Writes both goals together through the controller, then closes the dialog.
                controller.updateReadingLog { it.withGoals(minutes, books) }
                onDismiss()
            }
        }
    }
    // Disabled while either field fails to parse or is out of range.
    TextButton(onClick = save, enabled = minutes != null && books != null) {
        Text(Localizer.localize("Save"))
    }
}

/** Cancel dismisses without writing. */
@Composable
private fun goalsCancelButton(onDismiss: () -> Unit) {
    // Closes the dialog. The text states are thrown away with it.
    TextButton(onClick = onDismiss) { Text(Localizer.localize("Cancel")) }
}

/**
 * The stable key for a lazy-row item.
 */
private fun itemKey(entry: GoalEntry): Any = entry.key()

private fun getGoalInput(goalInput: MutableState<String>): String = goalInput.value

private fun setGoalInput(goalInput: MutableState<String>, string: String) {
    goalInput.value = string
}

private fun getBooksInput(booksInput: MutableState<String>): String = booksInput.value

private fun setBooksInput(booksInput: MutableState<String>, string: String) {
    booksInput.value = string
}

@Composable
private fun GoalsDialogBody(
    minutesGoal: Int?,
    booksGoal: Int?,
    minutesText: MutableState<String>,
    booksText: MutableState<String>,
) {
    // A fixed 360 dp width, with vertical scrolling when the rules text makes the body tall.
    Column(
        modifier = Modifier.width(360.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A field is flagged as an error while its text does not parse to a goal.
        OutlinedTextField(
            value = minutesText.value,
            onValueChange = { next -> minutesText.value = next },
            modifier = Modifier.fillMaxWidth(),
            label = ReadingGoalsComposables.minutesADayLabel,
            isError = minutesGoal == null,
            singleLine = true,
        )
        // Explains when reading minutes are counted toward the daily goal.
        Text(
            text = Localizer.localize("Time counts while a book is open in the reader."),
            style = MaterialTheme.typography.bodySmall,
        )
        // Flagged while booksGoal is null, the same condition that disables Save.
        OutlinedTextField(
            value = booksText.value,
            onValueChange = { next -> booksText.value = next },
            modifier = Modifier.fillMaxWidth(),
            label = ReadingGoalsComposables.booksAYearLabel,
            isError = booksGoal == null,
            singleLine = true,
        )
        // Explains that only books marked finished count toward the yearly goal.
        Text(
            text = Localizer.localize("A book counts when you mark it as finished, under Continue Reading."),
            style = MaterialTheme.typography.bodySmall,
        )

        // The current rules for earning active days, one title and description per source.
        val rules = ReadersRules.current
        // Heading for the earning rules, with 8 dp of space above it to separate it from the goal
        // fields.
        Text(
            text = Localizer.localize("Active Days Earned Each Day"),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        // One title and reward line per source that has limits. Sources without limits are left
        // out by buildSourceRows.
        buildSourceRows(rules).forEach { (title, blurb) ->
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = blurb,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The paragraphs separated by blank lines, from buildFootnote.
        Text(
            text = buildFootnote(rules),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun RowScope.AllYearsItem(isAllYears: Boolean) {
    // Bold while the lifetime view is selected.
    Text(
        text = Localizer.localize("All Years"),
        fontWeight = if (isAllYears) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
private fun RowScope.YearChip(
    year: Int,
    selectedYear: Int,
) {
    // Bold only when this chip's year equals selectedYear.
    Text(
        text = year.toString(),
        fontWeight = if (year == selectedYear) FontWeight.Bold else FontWeight.Normal,
    )
}

// The heatmap's cell layout, in the terms drawHeatmap lays the cells out by.
private val HeatmapHelper.HeatmapCell.cellWidth: Float get() = width
private val HeatmapHelper.HeatmapCell.cellHeight: Float get() = height
private val HeatmapHelper.HeatmapCell.spacing: Float get() = gap
