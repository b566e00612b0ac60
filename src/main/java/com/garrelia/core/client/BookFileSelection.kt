package com.garrelia.core.client

import com.garrelia.core.export.OpfCodec
import com.garrelia.core.export.OpfCodec.Metadata
import com.garrelia.core.localization.Localizer

/**
 * Reads the OPF file and the picture a user selected, and words what came of it.
 *
 * The selected files arrive already read; [isPicture] tells a picture apart from other data.
 */
public class BookFileSelection(
    files: List<Pair<String, ByteArray?>>,
    isPicture: (ByteArray) -> Boolean,
) {
    /** The picture selected, as (data, file name without its extension). */
    public var cover: Pair<ByteArray, String>? = null
        private set
    /** The .opf selected, as (metadata, file name). */
    public var details: Pair<Metadata, String>? = null
        private set
    /** What could not be used, worded for the user. */
    private val problems: MutableList<String> = mutableListOf()

    init {
        for ((file, data) in files) {
            if (data == null) {
                problems += Localizer.localize("%1\$@ could not be read.", file)
                continue
            }
            when (file.substringAfterLast('.', "").lowercase()) {
                "opf" ->
                    if (details != null) {
                        problems += Localizer.localize("%1\$@: only one .opf file at a time.", file)
                    } else {
                        val parsed = runCatching { OpfCodec.parseOpf(data) }.getOrNull()
                        if (parsed == null) {
                            problems += Localizer.localize("%1\$@ holds no book’s details the app can read.", file)
                        } else {
                            details = parsed to file
                        }
                    }
                else ->
                    if (isPicture(data)) {
                        if (cover != null) {
                            problems += Localizer.localize("%1\$@: only one picture at a time, for the cover.", file)
                        } else {
                            cover = data to file.substringBeforeLast('.')
                        }
                    } else {
                        problems += Localizer.localize("%1\$@ is neither a picture nor a .opf file.", file)
                    }
            }
        }
    }

    /** What the selection contributes, followed by what it could not: the summary line and its messages. */
    public fun buildSummary(): String {
        val headline: MutableList<String> = mutableListOf()
        when {
            cover != null && details != null ->
                headline += Localizer.localize("The cover and the details are taken from the files. Save to keep them.")
            cover != null ->
                headline += Localizer.localize("The cover is taken from the picture. Save to keep it.")
            details != null ->
                headline += Localizer.localize("The details are taken from %1\$@. Save to keep them.", details!!.second)
        }
        return (headline + problems).joinToString("\n")
    }
}
