/*
 * Defines exactly three exception kinds, each holding only a message; being sealed, a `when` over
 * them can cover every case.
 */
package com.garrelia.core.assistant

/** Why the assistant could not answer. */
sealed class AssistantException(message: String) : Exception(message) {
    class Refused(message: String) : AssistantException(message)
    class Failed(message: String) : AssistantException(message)
    class ModelError(message: String) : AssistantException(message)
}
