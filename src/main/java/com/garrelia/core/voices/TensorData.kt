package com.garrelia.core.voices

/**
 * A tensor as plain Kotlin data: either a flat float array or a flat LongArray,
 * always with an explicit [shape].
 */
class TensorData private constructor(
    val floats: FloatArray?,
    val longs: LongArray?,
    val shape: LongArray,
) {
    /**
     * Exactly one of floats or longs is non-null after either constructor.
     */
    constructor(values: FloatArray, shape: LongArray) : this(values, null, shape)
    constructor(longs: LongArray, shape: LongArray) : this(null, longs, shape)

    /**
     * Returns a new empty array on each read for int64 tensors.
     */
    fun floatsOrEmpty(): FloatArray = floats ?: FloatArray(0)
}
