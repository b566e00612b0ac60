package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.HeatmapHelper
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.time.LocalDate
import androidx.compose.material3.Text

// The statistics page of the reading goals screen: the year strip,
// the summary tiles, the charts, the time-of-day and per-book sections.
@Composable
fun StatisticsScreen() {
    val state = LocalAppState.current
    val readingLog = state.readingLog
    val currentYear = LocalDate.now().year
    // 0 selects the lifetime view; any other value is a calendar year.
    var selectedYear by remember { mutableIntStateOf(currentYear) }
    var carouselYear by remember { mutableIntStateOf(currentYear) }
    val isAllYearsSelected = selectedYear == 0
    // The review is rebuilt only when the log instance or the selected year changes.
    val stats = remember(readingLog, selectedYear) {
        if (selectedYear == 0) readingLog.buildLifetimeReview() else readingLog.buildYearReview(selectedYear)
    }
    // In the lifetime view the year shown follows the carousel.
    val displayYear = if (isAllYearsSelected) carouselYear else selectedYear
    // This is always a single year, even in the lifetime view, so the dialog and the badge never
    // show lifetime figures.
    val displayReview = remember(readingLog, displayYear) { readingLog.buildYearReview(displayYear) }
    // Whether the year in review dialog is open.
    var yearInReviewShown by remember { mutableStateOf(false)}
    // allBooks is read inside remember, so the map is rebuilt only when retryCount or readingLog
    // changes. If two books share an id, associateBy keeps the last one.
    val books = remember(state.retryCount, readingLog) { state.allBooks.associateBy(BookRecord::id) }
    // A background luminance below 0.5 counts as a dark theme for the heatmap colours.
    val darkPicture = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Every year worth paging through, newest first, current year always present.
    val years = (readingLog.years + currentYear).toSet().sortedDescending()
    val oldestFirst = years.reversed()
    // indexOf gives -1 when the carousel year is not in the list, so the pagers start on the
    // oldest page instead of an invalid one.
    val initialPage = oldestFirst.indexOf(carouselYear).coerceAtLeast(0)
    // Two pagers over the same years, oldest first: one for the days read, one for the months.
    val yearPager   = rememberPagerState(initialPage) { oldestFirst.size }
    val monthsPager = rememberPagerState(initialPage) { oldestFirst.size }
    // Keep the carousel year in step once a swipe settles.
    LaunchedEffect(yearPager.settledPage) {
        // getOrNull skips a settled page that lies past the end of a list that has since become
        // shorter.
        oldestFirst.getOrNull(yearPager.settledPage)?.let { carouselYear = it }}
    LaunchedEffect(monthsPager.settledPage) {
        oldestFirst.getOrNull(monthsPager.settledPage)?.let { carouselYear = it }}
    // Scroll both pagers to the carousel year when it changes.
    LaunchedEffect(carouselYear, oldestFirst) {
        val page = oldestFirst.indexOf(carouselYear)
        // A year missing from the list has no page to scroll to.
        if (page < 0) return@LaunchedEffect
        // The check skips the pager that already sits on the page, usually the one just swiped, so
        // it does not animate again.
        if (yearPager.currentPage != page) yearPager.animateScrollToPage(page)
        if (monthsPager.currentPage != page) monthsPager.animateScrollToPage(page)}

    if (yearInReviewShown) {
        YearInReviewDialog(displayReview, books, { yearInReviewShown = false })}

    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Reading Statistics"))

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .widthIn(max = 760.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // The carousel year is kept, so the lifetime pagers open on the last year they
                // showed.
                TextButton(onClick = { selectedYear = 0 }) {
                    AllYearsItem(isAllYearsSelected)}
                years.forEach { year ->
                    TextButton(onClick = { selectedYear = year }) {
                        YearChip(year, selectedYear)}}
            }

            Text(
                if (isAllYearsSelected) Localizer.localize("All Years") else selectedYear.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )

            // The headline numbers
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Tile(HeatmapHelper.formatDuration(stats.seconds), Localizer.localize("Read"),                  Modifier.weight(1f))

                Tile(stats.finished.size.toString(),                       Localizer.localize("Books Finished"),        Modifier.weight(1f))

                Tile(stats.daysRead.toString(),                            Localizer.localize("Days Read"),             Modifier.weight(1f))

                Tile(HeatmapHelper.formatDays(stats.longestStreak),           Localizer.localize("Longest Streak"),        Modifier.weight(1f))
            }

            // Shown only in the lifetime view
            if (isAllYearsSelected) { Heading(Localizer.localize("Year by Year"))
                // The list is newest first for the rows below. The bars get it reversed so the
                // oldest year sits on the left. The highlighted bar is the carousel year, or -1 if
                // that year is absent.
                val ordered = remember(readingLog, years) { years.map(readingLog::buildYearReview) }
                Bars(
                    ordered.reversed().map(ReadingLog.YearReview::seconds),
                    ordered.reversed().map { it.year.toString() },
                    ordered.reversed().indexOfFirst { it.year == carouselYear })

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

            if (isAllYearsSelected) { Pane(yearPager, oldestFirst, { carouselYear = it }) { year ->
                ReadingLogContent(readingLog, darkPicture, year) }
            } else {
                Heatmap(readingLog, selectedYear, darkPicture) }
            Text(HeatmapHelper.heatmapCaption(isAllYearsSelected, darkPicture),
                style = MaterialTheme.typography.bodySmall)

            Heading(Localizer.localize("By Month"))

            if (isAllYearsSelected) { Pane(monthsPager, oldestFirst, { carouselYear = it }) { year ->
                YearHeatmap(readingLog, year) }
                Text(Localizer.localize("Swipe across for another year."), style = MaterialTheme.typography.bodySmall)
            } else { Bars(
                stats.months,
                (0 until 12).map(HeatmapHelper::monthName))
            }

            Heading(Localizer.localize("By Time of Day"))
            // There are only four labels, at hours 0, 6, 12 and 18, however many hour bars there
            // are.
            Bars(stats.hours, listOf(0, 6, 12, 18).map(HeatmapHelper::formatHour))
            // With no peak hour, the line is left out.
            stats.peakHour?.let { hour ->
                Text(Localizer.localize("Read most around %1\$@.", HeatmapHelper.formatHour(hour)),
                    style = MaterialTheme.typography.bodySmall) }

            Heading(Localizer.localize("Time per Book"))
            // Without a year argument, this is the all-time ranking.
            val top = if (isAllYearsSelected) readingLog.getTopBooks() else readingLog.getTopBooks(selectedYear) 
            if (top.isEmpty()) { Text(if (isAllYearsSelected) Localizer.localize("No book read yet.") else Localizer.localize("No book read this year yet."))}
            top.forEach { (bookId, seconds) -> Row(verticalAlignment = Alignment.CenterVertically) {
                // A logged id with no matching record falls back to the placeholder title.
                val record = books[bookId]
                // Stands in for a book that is no longer there
                Text(record?.title ?: Localizer.localize("A book no longer here"), Modifier.weight(1f))
                // isFinished gets only the book id, so this tag does not depend on the selected
                // year.
                if (readingLog.isFinished(bookId)) { Text(Localizer.localize("Finished") + "  ",
                    style = MaterialTheme.typography.bodySmall) }
                Text(HeatmapHelper.formatDuration(seconds))
                }
            }

            // Opens the year in review for the year shown.
            HorizontalDivider()
            TextButton(onClick = { yearInReviewShown = true }, contentPadding = PaddingValues(0.dp)) {
                // In the lifetime view the badge follows the carousel year, not 0.
                ReviewBadge(displayYear)}

            Spacer(Modifier.height(24.dp))
        }
    }
}
