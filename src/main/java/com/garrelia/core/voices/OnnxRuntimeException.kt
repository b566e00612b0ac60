package com.garrelia.core.voices

/** Error raised by the ONNX session wrapper. */
class OnnxRuntimeException(message: String) : Exception("ONNX Runtime: $message")
