/*
 * JNA binds these functions by name to the native Vosk library's exported symbols. The returned
 * Pointers are native handles that the matching free functions must release.
 */
package com.garrelia.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer

interface VoskNative : Library {
    fun vosk_set_log_level(level: Int)
    fun vosk_model_new(path: String): Pointer?
    fun vosk_model_free(model: Pointer?)
    fun vosk_recognizer_new(model: Pointer, sampleRate: Float): Pointer?
    fun vosk_recognizer_set_words(recognizer: Pointer, words: Int)
    /**
     * Takes 16-bit PCM samples; length gives how many of the array's samples to process.
     */
    fun vosk_recognizer_accept_waveform_s(recognizer: Pointer, data: ShortArray, length: Int): Int
    fun vosk_recognizer_result(recognizer: Pointer): String?
    fun vosk_recognizer_final_result(recognizer: Pointer): String?
    fun vosk_recognizer_free(recognizer: Pointer)
}
