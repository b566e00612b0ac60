/*
 * An exception type that carries only a message and no cause.
 */
package com.garrelia.core.export

class LibraryException(message: String) : Exception(message)
