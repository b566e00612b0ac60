package com.garrelia.core.model

/** One font-settings scope, identified by a string key. */
sealed class FontScope {
    /** The string this scope is stored under. */
    abstract val key: String

    object DeviceScope : FontScope() {
        override val key: String = "device"
    }

    data class Own(val family: String) : FontScope() {
        override val key: String
            get() = "own:$family"
    }

    data class Installed(val family: String) : FontScope() {
        override val key: String
            get() = "installed:$family"
    }

    data class Reading(private val family: String) : FontScope() {
        override val key: String
            get() = "reading:$family"
    }

    companion object {
        /** Reads a scope back from its key; null for a missing, unknown or malformed key. */
        fun parse(key: String?): FontScope? {
            if (key == null) return null
            // Checked before splitting, since "device" has no colon.
            if (key == DeviceScope.key) return DeviceScope
            // Only the first colon splits, so "own:a:b" gives family "a:b"; a key without a colon
            // gives an empty value and so null.
            val prefix = key.substringBefore(':', "")
            val value = key.substringAfter(':', "")
            if (value.isEmpty()) return null
            return when (prefix) {
                "own" -> Own(value)
                "installed" -> Installed(value)
                "reading" -> Reading(value)
                else -> null
            }
        }
    }
}
