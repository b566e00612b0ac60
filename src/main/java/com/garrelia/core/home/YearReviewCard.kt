/*
 * Builds a localized, display-ready year-in-review card from reading statistics. The companion
 * factory reads a ReadingLog.YearReview and formats every figure into text through Localizer and
 * HeatmapHelper. A caller-supplied lookup turns the top book's identifier into a title. The
 * resulting data class holds only strings and lists.
 */
package com.garrelia.core.home

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A "Year in Review" card composed from [ReadingLog.YearReview].
 */
data class YearReviewCard(
    val title: String,
    val name: String,
    val time: String,
    val days: String,
    val finishedHeading: String?,
    val finished: List<String>,
    val mostRead: MostRead?,
    val facts: List<Pair<String, String>>,
    val signature: String,
) {
    data class MostRead(val title: String, val time: String)

    /**
     * Localized again on every read rather than stored, so it is not part of the data class's
     * equals, hashCode or copy.
     */
    val readLabel: String get() = Localizer.localize("read")

    /**
     * Derived from the localized name, so the file name changes with the app language.
     */
    fun imageFileName(): String = "$name.png"

    companion object {
        fun fromReadingStats(
            review: ReadingLog.YearReview,
            titleForIdentifier: (String) -> String?,
        ): YearReviewCard {
            val year = review.year.toString()

            // Facts are added in a fixed order: busiest month, longest day, favourite hour. Each
            // fact appears only when its data exists, so the list can hold zero to three pairs.
            val facts = buildList {
                // Month with the most reading time, only when it has any
                review.months.indices
                    .maxByOrNull { review.months[it] }
                    ?.takeIf { review.months[it] > 0 }
                    ?.let {
                        // maxByOrNull keeps the first index on ties, so months [0, 30, 30] picks
                        // index 1. An all-zero or empty months list adds nothing.
                        add(
                            Localizer.localize("Busiest month") to
                                Localizer.localize(
                                    "%1\$@, %2\$@",
                                    HeatmapHelper.monthName(it, full = true),
                                    HeatmapHelper.formatDuration(review.months[it]),
                                ),
                        )
                    }
                // The date uses the app's locale rather than the system default, so it matches the
                // rest of the localized text.
                review.bestDay?.let { day ->
                    add(
                        Localizer.localize("Longest day") to
                            Localizer.localize(
                                "%1\$@, %2\$@",
                                day.format(
                                    DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                                        .withLocale(AppLocale.locale()),
                                ),
                                HeatmapHelper.formatDuration(review.bestDaySeconds),
                            ),
                    )
                }
                review.peakHour?.let {
                    add(
                        Localizer.localize("Favourite hour") to
                            HeatmapHelper.formatHour(it),
                    )
                }
            }

            // A streak of one or less uses the shorter phrasing. For example, 40 days read with a
            // longest streak of 5 gives "on 40 days, 5 of them in a row at most".
            val days =
                if (review.longestStreak > 1) {
                    Localizer.localize(
                        "on %1\$@, %2\$@ of them in a row at most",
                        HeatmapHelper.formatDays(review.daysRead),
                        review.longestStreak,
                    )
                } else {
                    Localizer.localize("on %1\$@", HeatmapHelper.formatDays(review.daysRead))
                }

            // A null heading lets the card hide the section when nothing was finished. One
            // finished book gets its own singular string.
            val finished = when (review.finished.size) {
                0 -> null
                1 -> Localizer.localize("1 book finished")
                else -> Localizer.localize("%1\$@ books finished", review.finished.size)
            }

            // The heading counts every finished book, but the list keeps at most 20: with 25
            // finished, the heading says 25 and 20 entries are shown. mostRead uses the first
            // entry of review.books and is null when that list is empty or the lookup returns no
            // title.
            return YearReviewCard(
                title = Localizer.localize("%1\$@ in Books", year),
                name = Localizer.localize("%1\$@ in Review", year),
                time = HeatmapHelper.formatDuration(review.seconds),
                days = days,
                finishedHeading = finished,
                finished = review.finished.take(20),
                mostRead =
                    review.books.firstOrNull()?.let { (identifier, seconds) ->
                        titleForIdentifier(identifier)?.let { title ->
                            MostRead(title, HeatmapHelper.formatDuration(seconds))
                        }
                    },
                facts = facts,
                signature = Localizer.localize("Calibre Reader"),
            )
        }
    }
}
