/*
 * Checks FeatureLimits.fromRules, which is built from the unlocked flag, the default ReadersRules,
 * an optional SupportLock and the current time. A null limit means no limit. isWithinLimit accepts
 * counts below the limit. pickLibraries returns the libraries to close, and returns nothing unless
 * closesBeyondLimits is set. A lock keeps the supporter limits while it lasts; once it has ended,
 * the free limits apply and libraries beyond them are closed.
 */
package com.garrelia.core.support

import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.readers.ReadersRules
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** What the free app allows, and how a support lock keeps or ends what was paid for. */
class FeatureLimitsTest {
    /**
     * A fixed instant, so the lock's age below is the same on every run.
     */
    private val now: Instant = Instant.parse("2024-05-01T12:00:00Z")
    /**
     * withDefaults supplies the free and supporter counts that the assertions compare against.
     */
    private val rules = ReadersRules().withDefaults()

    @Test
    fun `a free user gets the free limits and none of the supporter features`() {
        val free = FeatureLimits.fromRules(unlocked = false, rules = rules, lock = null, now = now)
        assertEquals(rules.freeOnlineLibraries, free.onlineLibraries)
        assertEquals(rules.freeDeviceLibraries, free.deviceLibraries)
        assertEquals(rules.freeDevices, free.signedInDevices)
        // One own theme, then eight of the app's: nine in all.
        assertEquals(1, free.customThemes)
        assertEquals(listOf(ReadingTheme.custom) + FeatureLimits.allThemes, free.themes)
        assertFalse(free.customizesAllThemes)
        assertFalse(free.ownDarkLooks)
        assertFalse(free.picturesBehindWords)
        // Without a lock nothing beyond the limits is closed.
        assertFalse(free.closesBeyondLimits)
        // With closesBeyondLimits off, nothing is picked, even with three libraries against the
        // free limit.
        assertEquals(emptySet(), free.pickLibraries(listOf("a" to "k1", "b" to "k2", "c" to "k3"), free.onlineLibraries))
        assertTrue(free.isWithinLimit(1, free.onlineLibraries))
        // A count equal to the limit is already outside it.
        assertFalse(free.isWithinLimit(rules.freeOnlineLibraries, free.onlineLibraries))
    }

    @Test
    fun `a supporter has no library limits and the supporter themes`() {
        val paid = FeatureLimits.fromRules(unlocked = true, rules = rules, lock = null, now = now)
        assertNull(paid.onlineLibraries)
        assertNull(paid.deviceLibraries)
        assertEquals(rules.supporterDevices, paid.signedInDevices)
        assertEquals(listOf(ReadingTheme.custom, ReadingTheme.custom2, ReadingTheme.custom3), paid.themes.take(3))
        assertEquals(9, paid.themes.size)
        assertTrue(paid.customizesAllThemes && paid.ownDarkLooks && paid.picturesBehindWords)
        // A null limit accepts any count.
        assertTrue(paid.isWithinLimit(1000, paid.onlineLibraries))
    }

    @Test
    fun `a lock keeps supporter limits until it ends, then closes libraries beyond the free ones`() {
        // The lock starts ten days before now.
        val lock = SupportLock.create(now.minus(Duration.ofDays(10)))
        val during = FeatureLimits.fromRules(unlocked = false, rules = rules, lock = lock, now = now)
        assertNull(during.onlineLibraries)
        assertFalse(during.closesBeyondLimits)

        // 400 days later the lock has ended, so the free limits return.
        val after = FeatureLimits.fromRules(unlocked = false, rules = rules, lock = lock, now = now.plus(Duration.ofDays(400)))
        assertEquals(rules.freeOnlineLibraries, after.onlineLibraries)
        assertTrue(after.closesBeyondLimits)
        // The first two distinct libraries stay open; repeated keys share one place, and the
        // library of [own] always takes one.
        val libraries = listOf("a" to "k1", "b" to "k1", "c" to "k2", "d" to "k3")
        // Keys k1 (a, b) and k2 (c) fill the two places, so only d, with k3, is picked for
        // closing. With own k9 taking one place, only k1 stays open and c and d are closed.
        assertEquals(setOf("d"), after.pickLibraries(libraries, 2))
        assertEquals(setOf("c", "d"), after.pickLibraries(libraries, 2, own = "k9"))
    }
}
