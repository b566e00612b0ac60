package com.garrelia.core.epub

/** Small pure boolean rule. */
internal object BooleanRules {

    /** True when [forced], or when [requested] and not [blocked]. */
    fun applies(
        forced: Boolean,
        blocked: Boolean,
        requested: Boolean
    ): Boolean = forced || !blocked && requested
}
