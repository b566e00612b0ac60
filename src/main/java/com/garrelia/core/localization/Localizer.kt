package com.garrelia.core.localization

/**
 * The interface's texts. A key is the English text itself, with placeholders of the form %1$@ (or
 * %@, taken in order); [localize] returns the text for the current language with the arguments
 * put in. Where no translation of a key is held, the English key is the text.
 */
object Localizer {
    private val placeholder = Regex("""%(\d+)\$@|%@""")

    fun localize(key: String, vararg args: Any?): String {
        val text = LocaleSettings.texts(AppLocale.languageCode())[key] ?: key
        if (args.isEmpty()) return text
        var next = 0
        return placeholder.replace(text) { match ->
            val index = match.groupValues[1].toIntOrNull()?.minus(1) ?: next++
            if (index in args.indices) args[index].toString() else match.value
        }
    }

    /** [localize] without arguments, for the desktop's `Localizer["…"]` form. */
    operator fun get(key: String): String = localize(key)

    /** [context] tells a translator which sense of [key] is meant; it is never shown. */
    fun localizeInContext(key: String, context: String): String = localize(key)
}

/** [Localizer.localize] for a key held in a string. */
fun String.localized(vararg args: Any?): String = Localizer.localize(this, *args)
