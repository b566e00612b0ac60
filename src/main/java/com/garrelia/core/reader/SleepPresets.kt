package com.garrelia.core.reader

/**
 * The read-aloud sleep timer: reading stops once the clock passes a deadline, or at the end of
 * the chapter. [now] tells the time in milliseconds, null while it cannot be told (a deadline
 * then never passes).
 */
class SleepPresets(private val now: () -> Long?) {
    /** What reading does at the next piece. */
    enum class Decision { goOn, pause, nextChapterPaused }

    private var deadline: Long? = null
    private var atChapterEnd = false

    /** Stops reading [minutes] from now; any stop at the chapter's end is dropped. */
    fun start(minutes: Int) {
        deadline = now()?.let { it + minutes * 60_000L }
        atChapterEnd = false
    }

    /** Stops reading at the end of this chapter instead of at a time. */
    fun stopAtChapterEnd() {
        deadline = null
        atChapterEnd = true
    }

    fun cancel() {
        deadline = null
        atChapterEnd = false
    }

    /** Puts back a timer kept from before: its [deadline] and whether it stops at the chapter's end. */
    fun restore(deadline: Long?, atChapterEnd: Boolean) {
        this.deadline = deadline
        this.atChapterEnd = atChapterEnd
    }

    fun deadline(): Long? = deadline

    fun stopsAtChapterEnd(): Boolean = atChapterEnd

    /**
     * Asked before each piece, [atEnd] when the chapter has no piece left: a passed deadline
     * pauses, a chapter's end with a stop set there moves on to the next chapter paused. Either
     * way the timer is then spent.
     */
    fun decide(atEnd: Boolean): Decision {
        val due = deadline
        val time = now()
        if (due != null && time != null && time >= due) {
            cancel()
            return Decision.pause
        }
        if (atEnd && atChapterEnd) {
            cancel()
            return Decision.nextChapterPaused
        }
        return Decision.goOn
    }

    companion object {
        /** The minutes the timer is offered with. */
        fun minutes(): List<Int> = SleepTimer.presets
    }
}
