package com.garrelia.core.manuscript

/**
 * Thrown when a book is not a manuscript written in this app.
 */
class NotManuscriptException : Exception("This book is not a manuscript written in the app.")
