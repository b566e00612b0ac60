package com.garrelia.core.support

import com.garrelia.core.readers.ReadersPromotion
import com.garrelia.core.readers.ReadersRules
import java.time.Instant

/**
 * Decides which promotions are offered and which promotion ids are carried.
 */
object PromotionFilter {

    /** The promotions the reader hasn't taken up yet. */
    fun availablePromotions(
        rules: ReadersRules,
        carriedIds: Set<Int>,
        now: Instant,
    ): List<ReadersPromotion> {
        return rules.promotionsAfter(now).filter { it.id !in carriedIds }
    }

    /**
     * The carried ids once the reader takes a promotion up: the new id joins, and only the
     * ids of promotions the rules still list are kept.
     */
    fun intersectPromotionIds(promotionId: Int, carriedIds: Set<Int>, rules: ReadersRules): Set<Int> {
        // The intersection also drops the new id if the rules no longer list it. For example,
        // carried {1, 4} plus 2, with rules listing 1 and 2, gives {1, 2}.
        return (carriedIds + promotionId) intersect rules.promotions.map { it.id }.toSet()
    }
}
