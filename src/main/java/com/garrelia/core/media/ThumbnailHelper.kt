/*
 * Builds JPEG file names and computes scaled image sizes.
 */
package com.garrelia.core.media

import kotlin.math.max
import kotlin.math.min

/** 图片文件名与按最长边缩放尺寸的辅助函数。 */
object ThumbnailHelper {
    fun toJpgName(name: String): String = "$name.jpg"
    fun scaledSize(width: Int, height: Int, target: Int = 1200): Pair<Int, Int> {
        // The scale never exceeds 1: 2400×1800 becomes 1200×900, while smaller images keep their
        // size.
        val scale = min(1.0, target.toDouble() / max(width, max(height, 1)))
        return Math.round(width * scale).toInt() to Math.round(height * scale).toInt()
    }
}
