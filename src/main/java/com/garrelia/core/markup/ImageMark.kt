/*
 * Wraps a persisted JSON object and reads each image-mark property on every access, so reads
 * always reflect the current object. Missing values fall back to fixed defaults: zero position and
 * rotation, a 0.3 by 0.2 size, full opacity and no flips.
 */
package com.garrelia.core.markup

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Typed view over a persisted image mark object. */
data class ImageMark(
    val json: JsonObject,
) {
    val id: String get() = json.getString("id") ?: ""
    val x: Double get() = json.getDouble("x") ?: 0.0
    val y: Double get() = json.getDouble("y") ?: 0.0
    val width: Double get() = json.getDouble("width") ?: 0.3
    val height: Double get() = json.getDouble("height") ?: 0.2
    val rotation: Double get() = json.getDouble("rotation") ?: 0.0
    /**
     * Opacity is clamped, so a stored 1.5 reads as 1.0 and -0.2 as 0.0.
     */
    val opacity: Double get() = (json.getDouble("opacity") ?: 1.0).coerceIn(0.0, 1.0)

    /** Four crop values, defaulting to [0, 0, 1, 1] when missing or not exactly four numbers. */
    val crop: List<Double>
        get() {
            val array = json["crop"] as? JsonArray
            if (array != null) {
                // Non-numeric entries are dropped before the size check, so [0, "a", 1, 1] leaves
                // three values and falls back to the default.
                val values = array.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                if (values.size == 4) return values
            }
            return listOf(0.0, 0.0, 1.0, 1.0)
        }

    val isFlipX: Boolean get() = json.getBoolean("flipX") == true
    val isFlipY: Boolean get() = json.getBoolean("flipY") == true
    val z: Double? get() = json.getDouble("z")
    /**
     * A decode failure yields null instead of throwing.
     */
    val decodedData: ByteArray? get() = json.getString("data")?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
}
