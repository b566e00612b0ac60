/*
 * Exception carrying only a message, with no cause or error code.
 */
package com.garrelia.core.readers

class ReadersException(message: String) : Exception(message)
