/*
 * Decides whether a MIME string names an image, matching case-insensitively.
 */
package com.garrelia.core.media

import java.util.Locale

/** 画像っぽい MIME タイプかを判定する。 */
object ImageMimeChecker {
    // 4文字に揃えた形式名（末尾に半角スペースを含む）
    private val paddedFormats = setOf("png ", "jpeg", "jpg ", "gif ", "tiff", "bmp ", "heic")

    // 画像形式のサブタイプ名
    private val imageSubtypes = setOf("png", "mjpeg", "jpeg", "bmp", "gif", "tiff", "heic")

    fun isImageMime(mimeType: String): Boolean {
        val m = mimeType.lowercase(Locale.ROOT)
        // Accepts padded four-character names such as "png ", bare subtypes, any "image/" type and
        // "video/png"; e.g. "IMAGE/X" passes, "text/png" fails.
        return m in paddedFormats || m in imageSubtypes || m.startsWith("image/") || m == "video/png"
    }
}
