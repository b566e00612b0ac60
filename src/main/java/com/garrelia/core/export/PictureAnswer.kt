package com.garrelia.core.export

/**
 * One answer for a picture.
 */
sealed interface PictureAnswer {
    /** Use it as the cover of [book]. */
    data class CoverOf(val book: Int) : PictureAnswer
    /**
     * The three answers below carry no book, so each is a single object.
     */
    data object LeftOut : PictureAnswer
    data object Details : PictureAnswer
    data object Book : PictureAnswer
}
