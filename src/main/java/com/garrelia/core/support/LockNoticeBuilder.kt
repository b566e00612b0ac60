package com.garrelia.core.support

import com.garrelia.core.localization.Localizer
import java.time.Instant

/**
 * El aviso de un bloqueo: el titulo lleva la fecha de [SupportLock.since]
 * y el mensaje, el motivo, el estado en [now] y como desbloquearlo
 * (con [tipAmount] como importe de la propina, salvo si solo un
 * administrador puede hacerlo). [formatDate] da forma a las fechas.
 * Devuelve null si [seen].
 */
fun buildNotice(
    lock: SupportLock,
    seen: Boolean,
    now: Instant,
    tipAmount: String,
    formatDate: (Instant) -> String
): LockNotice? {
    // Once seen, no notice is built, whatever the lock's state.
    if (seen) return null
    // Only spaces and tabs are trimmed. The added space joins the reason to the state sentence. No
    // reason gives an empty prefix.
    val prefix = lock.reason
        ?.let { "${it.trim(' ', '\t')} " }
        .orEmpty()
    // Both texts show until. Exactly at until the lock is no longer active, so the past-tense text
    // is used.
    val state = if (lock.isActiveAt(now)) {
        Localizer.localize("Everything you have stays as it is until %1\$@. After that, libraries beyond the free app's limits can no longer be opened, and themes, pictures and places in step on your devices are the free app's.", formatDate(lock.until))
    } else {
        Localizer.localize("Since %1\$@, libraries beyond the free app's limits are closed, and themes, pictures and places in step on your devices are the free app's.", formatDate(lock.until))
    }
    // tipAmount goes in as given after "US$", so it must already be text such as "4.99".
    val exit = if (lock.byAdmin) {
        Localizer.localize("Only an administrator can unlock it again: answer the mail you were sent.")
    } else {
        Localizer.localize("To unlock it again, buy Supporter — Lifetime or tip US$%1\$@ in all.", tipAmount)
    }
    return LockNotice(
        title = Localizer.localize("Calibre Reader was locked again on %1\$@", formatDate(lock.since)),
        words = "$prefix$state $exit"
    )
}
