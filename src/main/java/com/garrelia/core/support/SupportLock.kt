package com.garrelia.core.support

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

/**
 * El bloqueo del apoyo: desde que dia rige ([since]), hasta que dia se
 * mantiene lo que se tiene ([until]), el motivo y si solo un
 * administrador puede quitarlo.
 */
@Serializable
data class SupportLock(
    @Serializable(with = InstantTextSerializer::class) val since: Instant,
    @Serializable(with = InstantTextSerializer::class) val until: Instant,
    val reason: String? = null,
    val byAdmin: Boolean = false
) {
    /** Si en [instant] aun no se ha llegado a [until]. */
    fun isActiveAt(instant: Instant): Boolean = instant < until

    /**
     * create defaults until to since plus 365 days of 86,400 seconds (31,536,000 s), so a leap
     * year ends it one calendar day early. parseInstant needs an offset in the text, such as Z or
     * +02:00. Text without one gives null.
     */
    companion object {
        /**
         * Crea el bloqueo; si no hay [until], tiene de plazo un ano.
         */
        fun create(
            value: Instant,
            until: Instant? = null,
            reason: String? = null,
            byAdmin: Boolean = false
        ): SupportLock =
            SupportLock(value, until ?: value.plusSeconds(365 * 24 * 3600L), reason, byAdmin)

        /**
         * El instante ISO-8601 de [text], o null si el texto no es una
         * fecha valida.
         */
        fun parseInstant(text: String): Instant? =
            runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()

        /**
         * Importe en centimos como texto, sin decimales cuando es entero:
         * 4900 da "49" y 499 da "4.99".
         */
        fun formatAmount(cents: Int): String =
            if (cents % 100 == 0) "${cents / 100}" else "%d.%02d".format(cents / 100, cents % 100)
    }
}
