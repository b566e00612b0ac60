/*
 * Declares four filter kinds, with lowercase constant names: author, series, tag, publisher.
 */
package com.garrelia.desktop

enum class BookFilterType { author, series, tag, publisher }
