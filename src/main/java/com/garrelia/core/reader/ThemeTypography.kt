/*
 * Captures the typography part of reading settings as a serializable value that can be stored and
 * applied again later. `create` reads the fields from a `ReadingSettings`, and `applyTo` writes
 * the same fields back onto a copy of one, so the two methods form a round trip.
 */
package com.garrelia.core.reader

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * `faceWeight` is left out of encoded output when it holds its default of null. When decoding, any
 * missing field takes the default shown.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ThemeTypography(
    val fontFamily: ReaderFontFamily = ReaderFontFamily.original,
    val customFont: String? = null,
    val fontSize: Double = 19.0,
    val boldness: Double = 0.0,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val faceWeight: Int? = null,
    val lineHeight: Double = 1.5,
    val paragraphSpacing: Double? = null,
    val letterSpacing: Double = 0.0,
    val wordSpacing: Double = 0.0,
    val margin: Double = 0.045,
    val rightMargin: Double = 0.045,
    val topMargin: Double = 0.0,
    val bottomMargin: Double = 0.0,
    val justified: Boolean = true,
) {
    /**
     * Returns a new `ReadingSettings` through `copy`, so the argument is not changed and fields
     * outside these fourteen keep their values. Null values, such as a null `customFont`,
     * overwrite the target's values.
     */
    fun applyTo(settings: ReadingSettings): ReadingSettings = settings.copy(
        fontFamily = fontFamily,
        customFont = customFont,
        fontSize = fontSize,
        boldness = boldness,
        faceWeight = faceWeight,
        lineHeight = lineHeight,
        paragraphSpacing = paragraphSpacing,
        letterSpacing = letterSpacing,
        wordSpacing = wordSpacing,
        margin = margin,
        rightMargin = rightMargin,
        topMargin = topMargin,
        bottomMargin = bottomMargin,
        justified = justified,
    )

    companion object {
        // The inverse of `applyTo`: for any settings `s`, `create(s).applyTo(s)` equals `s`.
        fun create(settings: ReadingSettings): ThemeTypography {
            return ThemeTypography(
                fontFamily = settings.fontFamily,
                customFont = settings.customFont,
                fontSize = settings.fontSize,
                boldness = settings.boldness,
                faceWeight = settings.faceWeight,
                lineHeight = settings.lineHeight,
                paragraphSpacing = settings.paragraphSpacing,
                letterSpacing = settings.letterSpacing,
                wordSpacing = settings.wordSpacing,
                margin = settings.margin,
                rightMargin = settings.rightMargin,
                topMargin = settings.topMargin,
                bottomMargin = settings.bottomMargin,
                justified = settings.justified,
            )
        }
    }
}
