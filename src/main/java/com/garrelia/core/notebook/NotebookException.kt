/*
 * Groups notebook failures into one sealed family of exceptions with fixed messages.
 */
package com.garrelia.core.notebook

/**
 * Sealed, so a when over its four subclasses can be exhaustive.
 */
sealed class NotebookException(message: String) : Exception(message) {
    class NotPdfException : NotebookException("This PDF is not a notebook.")
    class EmptyNotebookException : NotebookException("A notebook keeps one page at least.")
    class PageMissingException : NotebookException("There is no such page.")
    class WriteFailedException : NotebookException("The notebook could not be written.")
}
