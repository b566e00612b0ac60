package com.garrelia.core.support

/**
 * Lo que la lectura va a ofrecer en un momento dado.
 */
enum class AdAction {
    /** No ofrecer nada. */
    Nothing,
    /** Ofrecer comprar el apoyo. */
    Support,
    /** Ofrecer una propina. */
    Tip,
    /** Ofrecer valorar la app. */
    Rate
}
