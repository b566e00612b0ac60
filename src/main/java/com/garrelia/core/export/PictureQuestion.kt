package com.garrelia.core.export

import java.io.File

/** One picture whose place is asked about, with a [guess] at the answer. */
data class PictureQuestion(
    val book: Int,
    val picture: File,
    val covers: List<Int>,
    val mayBeDetails: Boolean,
    val guess: PictureAnswer,
)
