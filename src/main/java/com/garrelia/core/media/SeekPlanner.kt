/*
 * Picks a playback navigation action from marker positions in seconds, the current position, the
 * item index and the item count. fastForward and rewind use isTooShortToSeek to choose between a
 * fixed skip step and marker navigation through nextAction and previousAction. previousAction
 * falls back to restartAction, which either restarts the item or moves to the previous one.
 * chapterAction decides what happens when an item ends under a repeat mode. resumeTarget picks a
 * marker to resume from under repeat-one.
 */
package com.garrelia.core.media

import kotlin.math.max
import kotlin.math.min

/** 纯函数：位置用秒数，导航结果以 [SeekPlanner.SeekAction] 返回。 */

private const val EPS = 0.5
/**
 * Seconds past a marker after which "previous" restarts that marker rather than going back one
 * marker.
 */
private const val REPLAY_THRESHOLD = 3.0
private const val TOLERANCE = 2.0

object SeekPlanner {

    /** 播放导航动作。 */
    sealed interface SeekAction {
        data class JumpTo(val index: Int) : SeekAction {
            override fun toString(): String = "Go(index=$index)"
        }

        data class Seek(val seconds: Double) : SeekAction

        data class Replay(val seconds: Double) : SeekAction {
            override fun toString(): String = "Again(seconds=$seconds)"
        }

        data object Stop : SeekAction
    }

    /** 标记不超过一个，且只有一项或时长不少于一小时时，改用固定步长跳转。 */
    fun isTooShortToSeek(values: List<Double>, count: Int, duration: Double): Boolean =
        values.size <= 1 && (count <= 1 || duration >= 3600.0)

    /** 最后一个不晚于 position（含容差）的标记索引，没有则为 null。 */
    fun findPageIndex(values: List<Double>, position: Double): Int? =
        values.indexOfLast { it <= position + EPS }.takeIf { it >= 0 }

    fun previousAction(values: List<Double>, position: Double, index: Int): SeekAction {
        val page = findPageIndex(values, position)
        // Example with markers [0, 60, 120]: at 125 the page is 2 and 125 − 120 = 5 > 3, so it
        // seeks to 120. At 121 it seeks to 60. At 1 the page is 0 and 1 ≤ 3, so it falls to
        // restartAction.
        return if (page != null && (page > 0 || position - values[page] > REPLAY_THRESHOLD)) {
            val target = if (position - values[page] > REPLAY_THRESHOLD)
                values[page] else values[page - 1]
            SeekAction.Seek(target)
        } else {
            restartAction(position, index)
        }
    }

    fun nextAction(values: List<Double>, position: Double, index: Int, count: Int): SeekAction {
        // EPS excludes a marker less than 0.5 s ahead, so it skips to the one after.
        val target = values.firstOrNull { it > position + EPS }
        return if (target != null) SeekAction.Seek(target)
        else if (index + 1 < count) SeekAction.JumpTo(index + 1)
        else SeekAction.Stop
    }

    /** 超过阈值或已是第一项时回到开头，否则跳到上一项。 */
    fun restartAction(position: Double, index: Int): SeekAction =
        if (position > REPLAY_THRESHOLD || index == 0) SeekAction.Seek(0.0)
        else SeekAction.JumpTo(index - 1)

    /** 标记太少时按 skip 步进，否则跳到下一个标记或下一项。 */
    fun fastForward(
        values: List<Double>, position: Double, index: Int, count: Int,
        duration: Double, skip: Double
    ): SeekAction = if (isTooShortToSeek(values, count, duration))
        /**
         * Clamped to 0.1 s before the end: at 590 with skip 30 and duration 600, it seeks to
         * 599.9.
         */
        SeekAction.Seek(min(position + skip, max(duration - 0.1, 0.0)))
    else nextAction(values, position, index, count)

    fun rewind(
        values: List<Double>, position: Double, index: Int, count: Int,
        duration: Double, skip: Double
    ): SeekAction = if (isTooShortToSeek(values, count, duration))
        SeekAction.Seek(max(position - skip, 0.0))
    else previousAction(values, position, index)

    fun chapterAction(
        n: PlaybackRepeat, values: List<Double>, position: Double,
        index: Int, count: Int
    ): SeekAction = when {
        n == PlaybackRepeat.one -> {
            // With at most one marker, the replay starts at 0.
            val page = if (values.size > 1) findPageIndex(values, position) else null
            SeekAction.Replay(page?.let { values[it] } ?: 0.0)
        }
        // Repeat-all on the last item wraps to the first item, or replays a single item.
        n == PlaybackRepeat.all && index + 1 >= count ->
            if (count > 1) SeekAction.JumpTo(0) else SeekAction.Replay(0.0)
        index + 1 < count -> SeekAction.JumpTo(index + 1)
        else -> SeekAction.Stop
    }

    /** 单曲循环时：若当前标记紧跟在 last 之后且刚越过不到 TOLERANCE 秒，返回 last 的位置与索引；
        否则只返回当前标记索引。条件不符时两者皆为 null。 */
    fun resumeTarget(
        n: PlaybackRepeat, values: List<Double>, position: Double,
        resume: Boolean, last: Int?
    ): Pair<Double?, Int?> {
        val lastPage = findPageIndex(values, position)
        when {
            n != PlaybackRepeat.one || values.size <= 1 || !resume
                || lastPage == null -> Unit
            // Markers [0, 60, 120], last = 1, position 121: page 2 is last + 1 and 1 < 2, so this
            // returns (60.0, 1).
            last != null && lastPage == last + 1 && position - values[lastPage] < TOLERANCE ->
                return values[last] to last
            else -> return null to lastPage
        }
        // Reached only through the first branch.
        return null to null
    }
}
