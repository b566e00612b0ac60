package com.garrelia.core.reader

/**
 * Gate for page-turn key presses. Pure logic so it is testable on the JVM.
 */
class PageTurnGate {
    /**
     * Null means no press is waiting to be paired.
     */
    private var lastTurnMillis: Long? = null

    /**
     * True on a rising edge that comes within 1.5 s of the previous counted one;
     * that pair is then consumed.
     */
    fun isDebouncedTurn(pressed: Boolean, wasPressed: Boolean, nowMillis: Long): Boolean {
        if (!TurnRules.isRisingEdge(pressed, wasPressed)) return false
        val last = lastTurnMillis
        val debounced = last != null && nowMillis - last < 1500L
        // A counted pair clears the time, so the next press starts a new pair. Presses at 0, 1000
        // and 1800 ms give false, true, false.
        lastTurnMillis = if (debounced) null else nowMillis
        return debounced
    }

    /**
     * Named so these rules are reachable as TurnRules as well as through PageTurnGate.
     */
    companion object TurnRules {
        /** Page-curl turn style with spreads at the spine. */
        fun isCurlMode(settings: ReadingSettings): Boolean =
            settings.pageTurn == PageTurnStyle.pageCurl && settings.spreadsAtSpine

        /** Curl mode, unless VTZ is active. */
        fun isCurlAllowed(settings: ReadingSettings, vtzActive: Boolean): Boolean =
            !vtzActive && isCurlMode(settings)

        /** Fixed-page formats: pdf, djvu, djv, azw4. */
        fun isPaginatedFormat(format: String): Boolean =
            format.lowercase() in setOf("pdf", "djvu", "djv", "azw4")
        fun isRisingEdge(pressed: Boolean, wasPressed: Boolean): Boolean = pressed && !wasPressed

        /**
         * Both keys held and not yet armed.
         */
        fun isChordPressed(left: Boolean, right: Boolean, armed: Boolean): Boolean =
            left && right && !armed

        fun differs(left: Boolean, right: Boolean): Boolean = left != right
    }
}
