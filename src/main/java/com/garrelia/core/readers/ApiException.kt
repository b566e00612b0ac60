package com.garrelia.core.readers

/** An error reply from the Readers service; [isUnauthorized] is true for status 401. */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
) : Exception(message) {
    /**
     * Only the status decides this; code and message are not consulted.
     */
    val isUnauthorized: Boolean get() = status == 401
}
