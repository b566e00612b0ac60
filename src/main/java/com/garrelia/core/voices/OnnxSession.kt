package com.garrelia.core.voices

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * A minimal ONNX Runtime wrapper.
 *
 * It owns one [OrtSession] and exposes synchronous, buffer-based inference: inputs
 * are float or int64 tensors, and each requested output is copied back into a float
 * array. The caller builds the [TensorData] inputs.
 */
class OnnxSession private constructor(
    private val modelPath: String,
    model: ByteArray?,
    threads: Int,
) : AutoCloseable {
    /**
     * Created once in init and owned here until close.
     */
    private val session: OrtSession

    /** Builds the session from a model file. */
    constructor(modelPath: String, threads: Int) : this(modelPath, null, threads)

    /** Builds the session from in-memory model bytes. */
    constructor(model: ByteArray, tag: String, threads: Int) : this(tag, model, threads)

    init {
        val env = environment
        val options = OrtSession.SessionOptions()
        try {
            options.setIntraOpNumThreads(threads)
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // In-memory bytes win when given; modelPath is then only the tag.
            session = if (model != null) {
                env.createSession(model, options)
            } else {
                env.createSession(modelPath, options)
            }
        } finally {
            // Runs whether or not session creation throws; a failed creation fails the
            // constructor.
            options.close()
        }
    }

    /** Reads the model's custom metadata; empty if it cannot be read. */
    fun readMetadata(): Map<String, String> = try {
        // Any failure, including Errors, yields an empty map rather than propagating.
        session.metadata.customMetadata
    } catch (e: Throwable) {
        emptyMap()
    }

    /**
     * Runs the model. Inputs are float or int64 tensors; the requested [outputNames]
     * are returned as float [TensorData]. Serialised per session.
     */
    @Synchronized
    fun run(inputs: Map<String, TensorData>, outputNames: List<String>): Map<String, TensorData> {
        val opened = mutableMapOf<String, OnnxTensor>()
        try {
            for ((name, data) in inputs) {
                opened[name] = if (data.floats != null) {
                    OnnxTensor.createTensor(environment, FloatBuffer.wrap(data.floats), data.shape)
                } else {
                    // Non-null here because TensorData's public constructors set exactly one of
                    // floats or longs.
                    val longs = data.longs!!
                    OnnxTensor.createTensor(environment, LongBuffer.wrap(longs), data.shape)
                }
            }
            // The result is closed by use before returning, so outputs are copied out inside the
            // block.
            return session.run(opened, outputNames.toSet()).use { result ->
                val out = mutableMapOf<String, TensorData>()
                for (name in outputNames) {
                    val tensor = result.get(name).orElseThrow { missingOutput(name) }
                        as OnnxTensor
                    val buffer = tensor.floatBuffer
                    // Copied into a fresh array because the tensor's buffer is not usable once the
                    // result is closed.
                    val values = FloatArray(buffer.remaining()).also { buffer.get(it) }
                    out[name] = TensorData(values, tensor.info.shape)
                }
                out
            }
        } finally {
            // Closes every input opened so far, including when a later createTensor or the run
            // throws.
            opened.values.forEach { it.close() }
        }
    }

    override fun close() {
        session.close()
    }

    private fun missingOutput(name: String) =
        OnnxRuntimeException("missing output $name")

    companion object {
        // Created once, on first access; the hook runs only before that first creation.
        private val environmentLazy = lazy {
            initHook?.invoke()
            OrtEnvironment.getEnvironment()
        }

        // Shared by every OnnxSession in the process.
        internal val environment: OrtEnvironment get() = environmentLazy.value

        // Invoked just before the shared environment is created.
        @Volatile
        private var initHook: (() -> Unit)? = null

        internal fun setInitHook(hook: (() -> Unit)?) {
            initHook = hook
        }
    }
}
