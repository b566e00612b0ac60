package com.garrelia.desktop

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** How the app ends: the exit mode from the settings, and the order of the steps. */
class ShutdownCoordinatorTest {
    @Test
    fun `the exit mode comes from the property, then the environment, and is hard by default`() {
        fun mode(property: String?, env: String?, window: Boolean = true) =
            ShutdownCoordinator.exitModeFor(window, { if (it == "CALIBRE_READER_EXIT") env else null }, { if (it == "garreLia.exit") property else null })
        assertEquals(ShutdownCoordinator.ExitMode.PLAIN, mode(" Off ", "hard"))
        // A blank property falls through to the environment.
        assertEquals(ShutdownCoordinator.ExitMode.SOFT, mode("  ", "soft"))
        assertEquals(ShutdownCoordinator.ExitMode.HARD, mode(null, null))
        assertEquals(ShutdownCoordinator.ExitMode.HARD, mode("sideways", null))
        // Without a window nothing is read and nothing more than the plain exit runs.
        assertEquals(ShutdownCoordinator.ExitMode.PLAIN, mode("hard", "hard", window = false))
    }

    @Test
    fun `every step runs in order, a failing save does not stop the ones after it`() = runBlocking {
        val steps = mutableListOf<String>()
        val plan = ShutdownCoordinator.createPlan(
            mode = ShutdownCoordinator.ExitMode.SOFT,
            hide = { steps += "hide" },
            saves = listOf("notes" to { error("disk full") }, "places" to { steps += "places" }),
            finishWrites = { steps += "writes" },
            terminate = { steps += "terminate" },
            quietInput = { steps += "input" },
            exit = { steps += "exit" },
        )
        // Only the hard mode ends the process itself; only the plain one keeps the input methods.
        assertNull(plan.terminate)
        assertNotNull(plan.quietInput)
        val log = mutableListOf<String>()
        ShutdownCoordinator.runShutdown(plan) { log += it }
        assertEquals(listOf("hide", "places", "writes", "input", "exit"), steps)
        assertEquals(true, log.any { it.startsWith("not kept: notes") })
    }

    @Test
    fun `writes that do not finish in time are given up on and the app still ends`() = runBlocking {
        var exited = false
        val plan = ShutdownCoordinator.Plan(
            hide = {}, saves = emptyList(), finishWrites = { delay(10_000) },
            terminate = null, quietInput = null, exit = { exited = true }, writesTimeoutMs = 50,
        )
        val log = mutableListOf<String>()
        ShutdownCoordinator.runShutdown(plan) { log += it }
        assertEquals(true, exited)
        assertEquals(true, log.contains("writes not finished in 50 ms"))
    }
}
