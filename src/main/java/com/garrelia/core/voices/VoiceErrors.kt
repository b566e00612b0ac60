package com.garrelia.core.voices

import com.garrelia.core.localization.Localizer
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException

/**
 * Turns what an on-device speech voice reports when it cannot start into a
 * message a person can act on.
 *
 * A missing native runtime typically arrives wrapped, for example as:
 *
 * ```
 * ExceptionInInitializerError: java.lang.UnsatisfiedLinkError:
 *     Can't load library: ...onnxruntime.dll
 * ```
 *
 * This object unwraps such chains and names the remedy.
 */
object VoiceErrors {

    /**
     * Read once per process; a missing os.name counts as not Windows.
     */
    private val isWindows: Boolean =
        (System.getProperty("os.name") ?: "").lowercase().contains("win")

    /**
     * Walks down to the exception that says what actually happened, skipping
     * wrappers such as [ExecutionException], [InvocationTargetException],
     * [ExceptionInInitializerError] and plain [RuntimeException].
     */
    fun rootCause(throwable: Throwable): Throwable {
        var current = throwable
        while (true) {
            // Only the exact RuntimeException class is unwrapped; its subclasses stop the walk.
            val next: Throwable? = when (current) {
                is ExecutionException -> current.cause
                is InvocationTargetException -> current.cause
                is ExceptionInInitializerError -> current.cause
                else -> if (current.javaClass == RuntimeException::class.java) current.cause else null
            }
            // A wrapper with no cause is itself the result.
            current = next ?: return current
        }
    }

    /**
     * The causal chain (at most five entries), for a log. [describe] shows the person one line;
     * a log should show more of it.
     */
    fun describeChain(throwable: Throwable): String =
        generateSequence(throwable) { current -> current.cause?.takeIf { it !== current } }
            .take(5)
            .joinToString(" ← ") { "${it.javaClass.name}: ${it.message.orEmpty()}".trim() }

    /**
     * One line that names the problem and the remedy. [windows] defaults to the host
     * operating system.
     */
    fun describe(throwable: Throwable?, windows: Boolean = isWindows): String {
        if (throwable == null) {
            return Localizer.localize("The natural voice could not start, and gave no reason.")
        }

        val cause = rootCause(throwable)
        // A missing or blank message falls back to the class name, for example
        // "UnsatisfiedLinkError".
        val detail = cause.message?.trim()?.ifEmpty { null } ?: cause.javaClass.simpleName
        // NoClassDefFoundError counts only when its detail names onnxruntime; other missing
        // classes get the generic message.
        val missingLibrary = cause is NativeLibraryException ||
            cause is UnsatisfiedLinkError ||
            (cause is NoClassDefFoundError && detail.contains("onnxruntime", ignoreCase = true))

        return when {
            // Checked before the Windows branch so this exception's own message is shown unchanged
            // on every system.
            cause is NativeLibraryException -> cause.message ?: detail
            missingLibrary && windows -> Localizer.localize(
                "The natural voices could not start: a part of Windows they need is missing (%1\$@). " +
                    "Install Microsoft's Visual C++ Redistributable (x64) from %2\$@, then open the app again.",
                detail,
                "https://aka.ms/vs/17/release/vc_redist.x64.exe",
            )
            missingLibrary -> Localizer.localize(
                "The natural voices could not start on this computer (%1\$@).",
                detail,
            )
            else -> Localizer.localize("The natural voice could not speak: %1\$@", detail)
        }
    }
}
