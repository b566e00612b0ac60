package com.garrelia.core.epub

sealed class MobiException(message: String) : Exception(message) {

    class NotMobiException : MobiException("The file is not a Kindle (Mobipocket) book.")
    class DrmProtectedException : MobiException("The book is copy-protected (DRM) and cannot be read.")
    class UnsupportedCompressionException(private val method: Int) :
        MobiException("The book's text is compressed in a way the app cannot read ($method).")
    class CorruptException(reason: String) : MobiException("The Kindle file is damaged: $reason")
}
