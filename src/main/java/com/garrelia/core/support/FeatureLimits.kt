package com.garrelia.core.support

import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.readers.ReadersRules
import java.time.Instant

/**
 * A null limit means no limit. isWithinLimit then always answers true.
 */
data class FeatureLimits(
    val onlineLibraries: Int?,
    val deviceLibraries: Int?,
    val themes: List<ReadingTheme>,
    val customThemes: Int,
    val picturesBehindWords: Boolean,
    val customizesAllThemes: Boolean,
    val ownDarkLooks: Boolean,
    val signedInDevices: Int?,
    val closesBeyondLimits: Boolean
) {

    /** El tema en la posicion [theme] (desde 1) entre los nueve primeros, o null si no lo hay. */
    fun themeAt(theme: Int?): ReadingTheme? = themes.take(9).getOrNull((theme ?: 0) - 1)
    /**
     * Si [current] esta por debajo de [limit], o no hay limite.
     */
    fun isWithinLimit(current: Int, limit: Int?): Boolean = limit == null || current < limit

    companion object {
        val allThemes: List<ReadingTheme> = listOf(
            ReadingTheme.original,
            ReadingTheme.quiet,
            ReadingTheme.paper,
            ReadingTheme.calm,
            ReadingTheme.focus,
            ReadingTheme.midnight,
            ReadingTheme.sepia,
            ReadingTheme.parchment
        )

        fun fromRules(
            unlocked: Boolean,
            rules: ReadersRules,
            lock: SupportLock?,
            now: Instant
        ): FeatureLimits {
            // Mientras el bloqueo siga activo se mantienen los limites
            // del apoyo.
            val lockActive = lock?.isActiveAt(now) == true
            // Any lock, active or expired, is reason enough to close libraries beyond limits once
            // it has stopped counting as paid. Without a lock, the free limits apply but nothing
            // is closed.
            val paid = unlocked || lockActive
            val ownThemes = if (paid) rules.supporterOwnThemes else rules.freeOwnThemes
            // Own themes come first, then built-ins fill up to nine. With ownThemes 2 this gives
            // custom, custom2 and the first seven of allThemes. With 0, only the eight built-ins
            // exist.
            return FeatureLimits(
                onlineLibraries = if (paid) null else rules.freeOnlineLibraries,
                deviceLibraries = if (paid) null else rules.freeDeviceLibraries,
                themes = listOf(ReadingTheme.custom, ReadingTheme.custom2, ReadingTheme.custom3).take(ownThemes) +
                    allThemes.take(9 - ownThemes),
                customThemes = ownThemes,
                // Como dice LockedFeature.pictures, llega con el apoyo salvo que las reglas lo den gratis.
                picturesBehindWords = paid || rules.freePictures,
                customizesAllThemes = paid,
                ownDarkLooks = paid,
                signedInDevices = if (paid) rules.supporterDevices else rules.freeDevices,
                closesBeyondLimits = !paid && lock != null
            )
        }
    }
    /**
     * Los primeros valores de los pares que quedan cerrados. Se abren,
     * en orden, los pares de los primeros [limit] segundos valores
     * distintos; [own], si se da, cuenta siempre entre ellos.
     *
     * Sin [closesBeyondLimits] o sin [limit] no se cierra ninguno.
     */
    fun pickLibraries(libraries: List<Pair<String, String>>, limit: Int?, own: String? = null): Set<String> {
        if (!closesBeyondLimits || limit == null) return emptySet()
        val open = mutableListOf<String>()
        // own takes a slot before anything else, even if no pair has it, and even with limit 0.
        // With limit 2, only one other key opens.
        own?.let { open.add(it) }
        for ((_, key) in libraries) {
            // Keys open in order of first appearance, and repeated keys share one slot.
            if (key !in open && open.size < limit) open.add(key)
        }
        return libraries.filterNot { it.second in open }.map { it.first }.toSet()
    }
}
