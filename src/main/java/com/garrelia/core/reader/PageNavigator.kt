/*
 * Decides whether the page view should turn to a spoken place's chapter or stay put. navigate is
 * called with each new place and the current page, and reset clears all state. The listener hears
 * only real changes of the busy flag.
 */
package com.garrelia.core.reader

class PageNavigator {
    private var busy = false
    private var onStateChange: (Boolean) -> Unit = {}

    private fun setBusy(value: Boolean) {
        // Skips the listener when the value is unchanged.
        if (busy == value) return
        busy = value
        onStateChange(value)
    }

    fun setOnStateChange(listener: (Boolean) -> Unit) {
        onStateChange = listener
    }

    var spread: SpokenPlace? = null
        private set
    private var anchorPage: Int? = null
    private var pendingPage: Int? = null

    sealed interface PageAction {
        data object Clear : PageAction
        data class Turn(val page: Int) : PageAction
        data class Stay(val keepInView: Boolean) : PageAction
    }

    fun navigate(spread: SpokenPlace?, page: Int, preciseSpotFound: Boolean): PageAction {
        if (preciseSpotFound) {
            setBusy(false)
            anchorPage = null
            pendingPage = null
        }

        this.spread = spread
        val spread = spread ?: run {
            anchorPage = null
            setBusy(false)
            return PageAction.Clear
        }

        val keepInView: Boolean
        if (page == spread.chapter) {
            setBusy(false)
            pendingPage = null
            keepInView = true
        } else if (anchorPage != null && page != anchorPage && page != pendingPage) {
            setBusy(true)
            keepInView = false
        } else {
            keepInView = false
        }

        anchorPage = spread.chapter

        // Example: chapter 5 on page 3 with no anchor gives Turn(5) and remembers 3 as
        // pendingPage, so page 3 later is not treated as moving away.
        if (!busy && page != spread.chapter) {
            pendingPage = page
            return PageAction.Turn(spread.chapter)
        }
        return PageAction.Stay(keepInView = keepInView)
    }

    fun reset() {
        spread = null
        anchorPage = null
        pendingPage = null
        setBusy(false)
    }
}
