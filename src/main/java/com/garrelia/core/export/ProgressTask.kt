package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlinx.coroutines.flow.MutableStateFlow

class ProgressTask(
    /** The short name of the task; [status] says how it is going. */
    val title: String,
    /** Whether the work can be stopped part-way through. */
    val canStop: Boolean = false,
) {
    val id: String = UUID.randomUUID().toString()
    val startedAt: Long = System.currentTimeMillis()

    /** Bumped whenever one of the observed properties below changes. */
    private val _revisions = MutableStateFlow(0)
    val revisions: kotlinx.coroutines.flow.StateFlow<Int> get() = _revisions

    /** A property that bumps [revisions] when its value changes. */
    private fun <T> observed(initialValue: T): ReadWriteProperty<Any?, T> =
        Delegates.observable(initialValue) { _, oldValue, newValue ->
            if (oldValue != newValue) _revisions.value += 1
        }

    /** 0…1. */
    var progress: Double by observed(0.0)

    var status: String by observed("")

    /** Whether the task has come to an end. */
    var isFinished: Boolean by observed(false)

    /** What reaching the end found out. */
    var summary: String by observed("")

    /** What went wrong; the first two are appended to [summary] once finished. */
    var problems: List<String> by observed(emptyList())

    /** Whether a stop has been asked for. */
    var stopRequested: Boolean by observed(false)

    /**
     * This property is not observed, so changing it leaves revisions as they are.
     */
    var stopped: Boolean = false

    /** Once finished, the summary and up to two problems; before that, the
     *  percentage and [status], or a hint when there is no status. */
    fun formatSummaryLine(): String {
        // Problems beyond the first two are left out of the line.
        if (isFinished) return (listOf(summary) + problems.take(2)).joinToString(" ")
        // The fraction is scaled and rounded, so 0.426 gives 43.
        val percent = Localizer.localize("%1$@%", (progress * 100).roundToInt())
        return listOf(percent, status.ifEmpty { Localizer.localize("Hide it, and it goes on under Tasks.") }).joinToString(" · ")
    }
}
