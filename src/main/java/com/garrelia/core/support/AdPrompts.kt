package com.garrelia.core.support

import com.garrelia.core.readers.ReadersRules

/**
 * Decide que ofrecer al lector (apoyo, propina o valoracion) y lleva
 * sus contadores.
 */
object AdPrompts {

    /**
     * Si se pueden mostrar anuncios: las reglas los permiten y la app ni
     * esta desbloqueada ni bloqueada.
     */
    fun canShowAd(rules: ReadersRules, unlocked: Boolean, locked: Boolean): Boolean =
        rules.freeAds && !unlocked && !locked

    /**
     * Cuenta el evento y decide que mostrar; devuelve la accion y los
     * contadores nuevos. [rateEvent] va primero y ofrece valorar cuando
     * toca; si no, se decide por [adEvent] o [tipEvent].
     */
    fun decide(
        counters: AdCounters,
        rules: ReadersRules,
        rateEvent: Boolean,
        adEvent: Boolean,
        tipEvent: Boolean
    ): Pair<AdAction, AdCounters> {
        // The rate counter grows on every rate event. The value after the increase is checked, so
        // the first event checks 1.
        if (rateEvent) {
            val next = counters.copy(rate = counters.rate + 1)
            // When the rate banner shows, this call counts no ad or tip event, even if adEvent or
            // tipEvent is set.
            if (rules.shouldShowRateBanner(next.rate)) return AdAction.Rate to next
            return decideOnCounters(next, rules, adEvent, tipEvent)
        }
        return decideOnCounters(counters, rules, adEvent, tipEvent)
    }

    /**
     * Ajusta la accion a si la app esta desbloqueada: la propina solo se
     * ofrece con la app desbloqueada y el apoyo solo sin ella.
     */
    fun resolve(action: AdAction, unlocked: Boolean): AdAction = when (action) {
        // decide does not look at unlocked, so its action has to go through here before it is
        // shown.
        AdAction.Tip -> if (unlocked) action else AdAction.Nothing
        AdAction.Support -> if (unlocked) AdAction.Nothing else action
        AdAction.Rate, AdAction.Nothing -> action
    }

    private fun decideOnCounters(
        counters: AdCounters,
        rules: ReadersRules,
        adEvent: Boolean,
        tipEvent: Boolean
    ): Pair<AdAction, AdCounters> = when {
        // adEvent wins over tipEvent. When both are set, only the ad counter grows and the tip
        // event is not counted.
        adEvent -> {
            val next = counters.copy(ad = counters.ad + 1)
            (if (rules.shouldShowAdSupport(next.ad)) {
                AdAction.Support
            } else {
                AdAction.Nothing
            }) to next
        }
        tipEvent -> {
            val next = counters.copy(tip = counters.tip + 1)
            (if (rules.shouldShowTipBanner(next.tip)) {
                AdAction.Tip
            } else {
                AdAction.Nothing
            }) to next
        }
        else -> AdAction.Nothing to counters
    }
}
