package com.garrelia.core.readers

/** A book that could not be made ready or did not arrive whole; [message] says which. */
class IncompleteBookException(message: String) : Exception(message)
