package com.garrelia.desktop

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ends the application in a fixed order: hiding the window, running the saves,
 * waiting for pending writes, optionally ending the process and letting go of
 * the input methods, and finally the exit itself.
 */
object ShutdownCoordinator {

    /**
     * How far the shutdown goes before [Plan.exit]: [HARD] also ends the process
     * itself, [SOFT] only lets go of the input methods, [PLAIN] does neither.
     */
    enum class ExitMode { HARD, SOFT, PLAIN }

    /**
     * Reads the `garreLia.exit` property or, when it is unset or blank, the
     * `CALIBRE_READER_EXIT` environment variable into a mode. Without a window the
     * mode is always [ExitMode.PLAIN]; missing or unknown values give [ExitMode.HARD].
     */
    fun exitModeFor(
        hasWindow: Boolean,
        getEnv: (String) -> String?,
        getProperty: (String) -> String?,
    ): ExitMode {
        // With no window, neither the property nor the environment variable is read.
        if (!hasWindow) return ExitMode.PLAIN
        // A blank property falls through to the variable, which is taken as is, so a blank
        // variable ends up as HARD.
        val raw = getProperty("garreLia.exit")
            ?.takeIf { it.isNotBlank() }
            ?: getEnv("CALIBRE_READER_EXIT")
        // Matching ignores case and surrounding spaces, so " Off " gives PLAIN.
        return when (raw?.trim()?.lowercase()) {
            "plain", "no", "0", "off", "false" -> ExitMode.PLAIN
            "soft" -> ExitMode.SOFT
            else -> ExitMode.HARD
        }
    }

    /**
     * The end of the process as testable data.
     *
     * [saves] run between hiding and the waiting. [finishWrites] is what the
     * process waits for, at most [writesTimeoutMs], before it goes on.
     * [terminate] is null for every mode but [ExitMode.HARD]; [quietInput] is
     * null for [ExitMode.PLAIN].
     */
    class Plan(
        val hide: () -> Unit,
        val saves: List<Pair<String, () -> Unit>>,
        val finishWrites: suspend () -> Unit,
        val terminate: (() -> Unit)?,
        val quietInput: (() -> Unit)?,
        val exit: () -> Unit,
        val writesTimeoutMs: Long = WRITES_TIMEOUT_MILLIS,
    )

    /** The plan for the mode, built from the pieces the caller has at that moment. */
    fun createPlan(
        mode: ExitMode,
        hide: () -> Unit,
        saves: List<Pair<String, () -> Unit>>,
        finishWrites: suspend () -> Unit,
        terminate: () -> Unit,
        quietInput: () -> Unit,
        exit: () -> Unit,
    ) = Plan(
        hide = hide,
        saves = saves,
        finishWrites = finishWrites,
        terminate = terminate.takeIf { mode == ExitMode.HARD },
        quietInput = quietInput.takeIf { mode != ExitMode.PLAIN },
        exit = exit,
    )

    /**
     * Runs the plan step by step and logs the outcome of each step; a failing
     * step does not stop the ones after it. [Plan.exit] is called last.
     */
    suspend fun runShutdown(plan: Plan, log: (String) -> Unit) {
        log("closing")
        runCatching { plan.hide() }.onFailure { log("hide failed: $it") }

        plan.saves.forEach { (what, save) ->
            runCatching { save() }
                .onSuccess { log("kept: $what") }
                .onFailure { log("not kept: $what: $it") }
        }

        // Cancellation is passed on so that the timeout can take effect.
        val finished = withTimeoutOrNull(plan.writesTimeoutMs) {
            try {
                plan.finishWrites()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("writes failed: $e")
            }
            // A failed write still yields true, so null here only means the timeout ran out.
            true
        }
        log(if (finished != null) "writes finished" else "writes not finished in ${plan.writesTimeoutMs} ms")

        // Only present for HARD; a failure is logged and the shutdown carries on.
        plan.terminate?.let {
            log("ending the process")
            try {
                it()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("ending failed: $e")
            }
            // Only reached when ending the process did not take effect.
            log("still running: Java's own exit instead")
        }

        plan.quietInput?.let {
            runCatching(it).onSuccess { log("input methods let go of") }
                .onFailure { f -> log("input methods: $f") }
        }
        log("exit")
        // Reached after every step unless a cancellation of the calling coroutine propagated out
        // of the wait or the termination.
        plan.exit()
    }

    private const val WRITES_TIMEOUT_MILLIS = 5_000L
}
