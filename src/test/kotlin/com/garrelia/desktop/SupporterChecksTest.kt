package com.garrelia.desktop

import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.readers.DeviceUnlock
import com.garrelia.core.readers.MonthlyPlan
import com.garrelia.core.readers.OwnSupport
import com.garrelia.core.readers.RedeemResult
import com.garrelia.core.readers.StripePayment
import com.garrelia.core.readers.SyncState
import com.garrelia.core.support.LockedFeature
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The supporter checks as an unpaid reader meets them, against the readers' stand-in
 * (stubs/readers), which answers every payment, code and unlock as unpaid: the online-library
 * limit when a server is added, libraries beyond the limits closed by a lock kept on this
 * computer, this computer's code unlock asked about, sync through SupportGate, and the Support
 * screen's calls.
 */
class SupporterChecksTest {
    private val log = LinkedBlockingQueue<String>()
    private val stub: Process = ProcessBuilder("python3", File("stubs/readers/server.py").absolutePath, "--port", "0")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start().also { process ->
            Thread { process.inputStream.bufferedReader().forEachLine { log.put(it) } }.apply { isDaemon = true }.start()
        }
    private val base: String = Regex("http://127\\.0\\.0\\.1:\\d+")
        .find(log.poll(20, TimeUnit.SECONDS).orEmpty())?.value ?: run { stub.destroy(); error("the stand-in did not start") }

    // The readers' session reads the service's address when it is first made.
    private val controller = run {
        System.setProperty("garrelia.server", base)
        LibraryController()
    }
    private val session = controller.readersSession
    private val added = mutableListOf<LibraryAccount>()

    @AfterTest
    fun cleanUp() {
        added.forEach { controller.removeAccount(it.id) }
        session.supportKeeping.clearStaleLock()
        session.unlockStore.setUnlock(null)
        session.logout()
        stub.destroy()
        stub.waitFor(10, TimeUnit.SECONDS)
    }

    /** Servers added before, which count against the online-library limit. */
    private fun addServers(count: Int) = repeat(count) {
        val account = LibraryAccount.create("http://127.0.0.1:9/server$it", "reader$it")
        controller.addAccount(account, "secret")
        added += account
    }

    /** Opens an account with the code the stand-in "mailed". */
    private suspend fun signUp() {
        assertTrue(session.signUp("Ann", "ann@example.test", "Secret 1"))
        val line = Regex("mail to ann@example\\.test: \\S+ code (\\d{6})")
        while (true) {
            val next = log.poll(10, TimeUnit.SECONDS) ?: error("no code was mailed")
            line.find(next)?.let { assertTrue(session.verifyCode(it.groupValues[1])); return }
        }
    }

    @Test
    fun `an unpaid reader's third server library is refused before the server is asked`() = runBlocking {
        addServers(2)
        controller.addLibrary("http://127.0.0.1:9/third", "cat", "secret", ConnectionSecurity.automatic)
        withTimeout(10_000) { while (controller.lockedFeature == null) delay(50) }
        assertEquals(LockedFeature.onlineLibraries, controller.lockedFeature)
        assertEquals(added.map { it.id }, controller.accounts.map { it.id })
        controller.lockedFeature = null
    }

    @Test
    fun `a lock kept on this computer that has run out closes the libraries beyond the limits`() {
        addServers(3)
        assertEquals(emptySet(), selectedEntryIds(controller))
        val live = DeviceUnlock("crt2.e30.c2ln", "CR-HJKM-2345-6789")
        session.supportKeeping.acquireLock(live, live.copy(revoked = true), Instant.now().minus(Duration.ofDays(400)))
        assertTrue(controller.featureLimits.closesBeyondLimits)
        // The first two servers stay open; the third is outside the ones kept.
        val kept = selectedEntryIds(controller)
        assertTrue(added[0].id in kept && added[1].id in kept)
        assertFalse(added[2].id in kept)
    }

    @Test
    fun `a code unlock the service does not hold valid ends, and the lock it leaves opens nothing`() = runBlocking {
        val unlock = DeviceUnlock("crt2.e30.c2ln", "CR-HJKM-2345-6789", redeemedAt = Instant.now().minus(Duration.ofDays(40)).toString())
        session.unlockStore.setUnlock(unlock)
        controller.support.checkDeviceUnlock()
        assertEquals(true, session.unlockStore.getUnlock()?.revoked)
        // Out of its offline grace it was not in force, so no lock is kept.
        assertNull(session.supportKeeping.lock)

        // One still in its offline grace was in force: its end keeps a lock, which opens nothing.
        session.unlockStore.setUnlock(unlock.copy(redeemedAt = Instant.now().minus(Duration.ofDays(1)).toString()))
        controller.support.checkDeviceUnlock()
        assertNotNull(session.supportKeeping.lock)
        assertFalse(controller.featureLimits.customizesAllThemes)
        assertNotNull(controller.support.offer)
        // Moved elsewhere, the unlock says why it stopped.
        session.unlockStore.setUnlock(unlock.copy(moved = true))
        assertEquals(true, controller.support.unlockWords?.contains("moved there"))
    }

    @Test
    fun `sync is refused to an unpaid reader, and to an account whose support is locked whatever the sync state says`() = runBlocking {
        signUp()
        val sync = controller.syncController
        sync.refreshSyncState()
        assertEquals(false, sync.syncState?.unlocked)
        assertFalse(sync.canSyncNow())

        sync.syncState = SyncState(unlocked = true)
        val user = assertNotNull(session.user)
        session.user = user.copy(support = OwnSupport(lockedAt = "2024-03-01T00:00:00Z"))
        assertFalse(sync.canSyncNow())
    }

    @Test
    fun `the Support screen's calls answer unpaid`() = runBlocking {
        signUp()
        val support = controller.support
        support.loadDashboard()
        assertEquals(emptyList(), assertNotNull(support.payments).payments)
        assertNull(support.purchasePlan(MonthlyPlan("", 5)))
        assertEquals("This stand-in takes no payments.", support.message)
        assertNull(support.pendingPayment)

        // The code is read however it was typed.
        assertIs<RedeemResult.Refused>(support.unlockWithCode("crhjkm 2345-6789"))
        assertEquals("The code CR-HJKM-2345-6789 is not known.", support.message)
        assertNull(support.verification)

        support.refundPayment(StripePayment("ch_unknown"))
        assertEquals("There is no such payment.", support.message)
        support.mailRefundLinks("ann")
        assertEquals("Type the email address the payment was made with.", support.message)
        support.mailRefundLinks(" ann@example.test ")
        assertEquals("If this address made a payment that can still be refunded, a link to refund it was mailed to it.", support.message)
        assertFalse(support.isUnlocked)
    }
}
