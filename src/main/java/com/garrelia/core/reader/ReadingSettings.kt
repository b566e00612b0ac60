/*
 * Holds the reader's typography, margins and page-turn options together with each theme's colours,
 * picture, sound and per-theme typography, as an immutable serializable value. Every change
 * returns a new copy, so callers must keep the returned instance. The three custom slots store a
 * complete CustomReadingTheme, while built-in themes keep only their overrides in the looks map;
 * most methods call themeCustom first to pick between these two paths. Dark looks sit in a
 * separate nullable map keyed by theme name, and per-theme typography is saved by
 * rememberTypography and reapplied by withTheme.
 */
package com.garrelia.core.reader

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.max

/** User's reading settings, with per-theme looks and three user-editable
 *  custom theme slots. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReadingSettings(
    val theme: ReadingTheme = ReadingTheme.original,
    val appearance: ReadingAppearance = ReadingAppearance.matchDevice,
    val fontFamily: ReaderFontFamily = ReaderFontFamily.original,
    internal val customFont: String? = null,
    val fontSize: Double = 19.0,
    /** Relative weight step around a face's default weight, kept in -1..1;
     * [faceWeight] is the matched named weight when present. */
    val boldness: Double = 0.0,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val faceWeight: Int? = null,
    val lineHeight: Double = 1.5,
    val justified: Boolean = true,
    val margin: Double = 0.045,
    val rightMargin: Double = 0.045,
    val topMargin: Double = 0.0,
    val bottomMargin: Double = 0.0,
    val letterSpacing: Double = 0.0,
    val wordSpacing: Double = 0.0,
    val paragraphSpacing: Double? = null,
    val pageTurn: PageTurnStyle = PageTurnStyle.slide,
    val twoPages: Boolean = true,
    val pageTurnReversed: Boolean = false,
    val curlSpeed: Double = 0.8,
    val spreadsAtSpine: Boolean = false,
    private val whenFolded: WhenFolded = WhenFolded.reader,
    private val custom: CustomReadingTheme = CustomReadingTheme(),
    private val custom2: CustomReadingTheme = CustomReadingTheme.primary,
    private val custom3: CustomReadingTheme = CustomReadingTheme.secondary,
    private val looks: Map<String, ThemeLook> = emptyMap(),
    /** Looks used in dark appearance, keyed by theme name; null when there
     * are none. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = ThemeMapSerializer::class)
    internal val darkLooks: Map<String, CustomReadingTheme>? = null,
    /** Per-theme typography (same keying as [looks]). */
    private val typography: Map<String, ThemeTypography> = emptyMap(),
    /** Font overrides per script. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    internal val scriptFonts: Map<String, String> = emptyMap(),
    /** Snapshot taken before Easier Reading was applied. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    internal val easierBefore: EasierReading.Before? = null,
) {
    /** The stored look of a custom slot, or null for the built-in themes. */
    internal fun themeCustom(themeName: ReadingTheme): CustomReadingTheme? = when (themeName) {
        ReadingTheme.custom -> custom
        ReadingTheme.custom2 -> custom2
        ReadingTheme.custom3 -> custom3
        else -> null
    }

    // Counterpart of themeCustom for writing; for a built-in theme it returns this unchanged, so
    // callers check themeCustom first when the write has to land somewhere.
    private fun withCustomSlot(themeName: ReadingTheme, look: CustomReadingTheme): ReadingSettings = when (themeName) {
        ReadingTheme.custom -> copy(custom = look)
        ReadingTheme.custom2 -> copy(custom2 = look)
        ReadingTheme.custom3 -> copy(custom3 = look)
        else -> this
    }

    // A custom slot whose name is null falls through to the looks entry and then to the theme's
    // label.
    fun displayName(themeName: ReadingTheme): String =
        themeCustom(themeName)?.name ?: looks[themeName.name]?.name ?: themeName.label

    /** Switches to [themeName], applying that theme's saved typography. */
    fun withTheme(themeName: ReadingTheme): ReadingSettings {
        // Switching happens before typography is applied, so a theme with no saved typography
        // keeps the current font settings.
        val switched = copy(theme = themeName)
        return typography[themeName.name]?.applyTo(switched) ?: switched
    }

    /** Saves the current typography for the current theme. */
    fun rememberTypography(): ReadingSettings =
        copy(typography = typography + (theme.name to ThemeTypography.create(this)))

    // For built-in themes, a look left empty after renaming is removed, which keeps looks limited
    // to themes that have overrides.
    fun renamed(themeName: ReadingTheme, name: String?): ReadingSettings {
        val normalized = CustomReadingTheme.normalizedName(name)
        themeCustom(themeName)?.let { return withCustomSlot(themeName, it.copy(name = normalized)) }
        val look = (looks[themeName.name] ?: ThemeLook()).copy(name = normalized)
        return copy(looks = if (look.isEmpty) looks - themeName.name else looks + (themeName.name to look))
    }

    // For a custom slot only a non-null name counts as a change, so edited colours alone do not
    // mark it; built-in themes count as modified when they have any stored look or a dark look.
    fun isModified(themeName: ReadingTheme): Boolean =
        themeCustom(themeName)?.let { it.name != null }
            ?: (looks[themeName.name] != null || hasDarkLook(themeName))

    /** Custom slots only lose their name; other themes drop their look and dark look. */
    fun resetTheme(themeName: ReadingTheme): ReadingSettings =
        themeCustom(themeName)?.let { withCustomSlot(themeName, it.copy(name = null)) }
            ?: copy(looks = looks - themeName.name).withDarkLook(null, themeName)

    /** The effective look of a theme: the custom slot, or the theme's colours with its saved overrides. */
    fun effectiveLook(themeName: ReadingTheme): CustomReadingTheme {
        // Custom slots are returned exactly as stored, including their own picture and sound.
        themeCustom(themeName)?.let { return it }
        val look = looks[themeName.name]
        // Stored colours win; otherwise the colours come from the light palette of the stored
        // base, or of the theme itself, converted to hex.
        val colors = look?.colors ?: run {
            val palette = (look?.base ?: themeName).palette(false)
            CustomReadingTheme(palette.background.toHex(), palette.text.toHex())
        }
        // With no stored override the picture is off and its opacity is 0.35.
        return colors.copy(
            hasPicture = look?.hasPicture == true,
            pictureOpacity = look?.pictureOpacity ?: 0.35,
            name = look?.name,
            sound = look?.sound,
        )
    }

    val currentTheme: CustomReadingTheme get() = effectiveLook(theme)

    /** Stores [look] for [themeName], keeping only what differs from the theme's defaults. */
    fun withLook(look: CustomReadingTheme, themeName: ReadingTheme = theme): ReadingSettings {
        // Custom slots store the whole look, name and sound included.
        if (themeCustom(themeName) != null) return withCustomSlot(themeName, look)
        val current = effectiveLook(themeName)
        var updated = looks[themeName.name] ?: ThemeLook()
        // Colours are stored only when background or text differ from the current effective look,
        // and storing them clears base; picture, name and sound are stripped because ThemeLook
        // keeps them in separate fields.
        if (look.background != current.background || look.text != current.text) {
            updated = updated.copy(
                base = null,
                colors = look.copy(hasPicture = false, pictureOpacity = 0.35, name = null, sound = null),
            )
        }
        // Default values are stored as null: no picture, and an opacity within 0.0001 of 0.35, so
        // for example 0.35000001 is stored as null.
        updated = updated.copy(
            name = CustomReadingTheme.normalizedName(look.name),
            hasPicture = if (look.hasPicture) true else null,
            pictureOpacity = if (abs(look.pictureOpacity - 0.35) > 0.0001) look.pictureOpacity else null,
            sound = look.sound,
        )
        // An empty look is removed rather than kept, so isModified reports false for it.
        return copy(looks = if (updated.isEmpty) looks - themeName.name else looks + (themeName.name to updated))
    }

    // Goes through withLook theme by theme so each stored look stays in its minimal form; dark
    // looks are cleared separately because withLook only writes light looks here.
    fun withoutSounds(): ReadingSettings {
        var result = this
        for (themeName in ReadingTheme.entries) {
            val look = result.effectiveLook(themeName)
            if (look.sound != null) {
                result = result.withLook(look.copy(sound = null), themeName)
            }
        }
        return result.copy(darkLooks = result.darkLooks?.mapValues { it.value.copy(sound = null) })
    }

    // Only theme-related fields are taken from source; font, spacing and page-turn settings stay
    // as they are in this instance.
    fun withLooksFrom(source: ReadingSettings): ReadingSettings = copy(
        theme = source.theme,
        appearance = source.appearance,
        whenFolded = source.whenFolded,
        custom = source.custom,
        custom2 = source.custom2,
        custom3 = source.custom3,
        looks = source.looks,
        darkLooks = source.darkLooks,
        typography = source.typography,
    )

    fun darkLook(themeName: ReadingTheme): CustomReadingTheme? = darkLooks?.get(themeName.name)

    fun hasDarkLook(themeName: ReadingTheme): Boolean = darkLook(themeName) != null

    // Removing the last entry turns the map into null rather than an empty map.
    private fun withDarkLook(look: CustomReadingTheme?, themeName: ReadingTheme): ReadingSettings {
        val current = darkLooks ?: emptyMap()
        val updated = if (look == null) current - themeName.name else current + (themeName.name to look)
        return copy(darkLooks = updated.ifEmpty { null })
    }

    // The dark look is always stored without a name, so the name shown for it is taken from the
    // custom slot or the light look.
    fun effectiveLook(themeName: ReadingTheme, dark: Boolean): CustomReadingTheme {
        val darkTheme = darkLook(themeName)
        if (dark && darkTheme != null) {
            val name = themeCustom(themeName)?.name ?: looks[themeName.name]?.name
            return darkTheme.copy(name = name)
        }
        return effectiveLook(themeName)
    }

    // In the dark path the name is stripped so a theme's name lives only on its light side.
    fun withLook(look: CustomReadingTheme, themeName: ReadingTheme, dark: Boolean): ReadingSettings =
        if (!dark) withLook(look, themeName) else withDarkLook(look.copy(name = null), themeName)

    /** The dark look a theme starts from before the user edits it. */
    fun darkDefault(themeName: ReadingTheme): CustomReadingTheme {
        // Built-in themes with no stored colours get the dark palette of their base; custom slots
        // and themes with stored colours get their light colours passed through adjustForContrast.
        val base = effectiveLook(themeName).copy(name = null)
        if (themeCustom(themeName) == null && looks[themeName.name]?.colors == null) {
            val palette = (looks[themeName.name]?.base ?: themeName).palette(true)
            return base.copy(background = palette.background.toHex(), text = palette.text.toHex())
        }
        return base.adjustForContrast()
    }

    // An existing dark look is never replaced by the default.
    fun ensureDarkLook(themeName: ReadingTheme): ReadingSettings =
        if (hasDarkLook(themeName)) this else withDarkLook(darkDefault(themeName), themeName)

    fun removeDarkLook(themeName: ReadingTheme): ReadingSettings = withDarkLook(null, themeName)

    fun isDarkThemeActive(systemDark: Boolean): Boolean =
        isDarkAppearance(systemDark) && hasDarkLook(theme)

    fun activeTheme(systemDark: Boolean): CustomReadingTheme = effectiveLook(theme, isDarkAppearance(systemDark))

    // Returns a copy with every dark look dropped.
    val normalized: ReadingSettings get() = if (darkLooks == null) this else copy(darkLooks = null)

    /** Whether any theme (default or dark look) uses the given sound file. */
    fun hasSound(file: String): Boolean =
        ReadingTheme.entries.any {
            // Both the light and the dark look of each theme are checked.
            effectiveLook(it).sound?.file == file || darkLook(it)?.sound?.file == file
        }

    /** Copies the current theme of [source] into [themeName], with its dark look and typography. */
    fun adoptTheme(themeName: ReadingTheme, source: ReadingSettings, name: String?): ReadingSettings {
        // The given name is used if normalizedName keeps it; otherwise the target keeps its
        // current name.
        val currentName = themeCustom(themeName)?.name ?: looks[themeName.name]?.name
        val newName = CustomReadingTheme.normalizedName(name) ?: currentName
        var colors: CustomReadingTheme? = null
        var base: ReadingTheme? = null
        // The source's colours are resolved in one of three ways: a custom slot's full look, the
        // stored colours or base of a built-in theme, or failing both the source theme itself as
        // the base.
        val sourceLook = source.looks[source.theme.name]
        if (source.theme.isCustom) {
            colors = source.themeCustom(source.theme)
        } else if (sourceLook != null && (sourceLook.colors != null || sourceLook.base != null)) {
            colors = sourceLook.colors
            base = sourceLook.base
        } else {
            base = source.theme
        }
        val sourceStyle = source.effectiveLook(source.theme)
        val adopted = if (themeName.isCustom) {
            // A custom target that received no colours is built from the light palette of the
            // base, or of original when there is no base.
            val slot = colors ?: (base ?: ReadingTheme.original).palette(false).let {
                CustomReadingTheme(it.background.toHex(), it.text.toHex())
            }
            withCustomSlot(
                themeName,
                slot.copy(
                    hasPicture = sourceStyle.hasPicture,
                    pictureOpacity = sourceStyle.pictureOpacity,
                    name = newName,
                ),
            )
        } else {
            // Base is stored only when there are no explicit colours and it differs from the
            // target, so adopting a theme into itself stores no base.
            val lookColors = colors?.copy(hasPicture = false, name = null)
            val look = ThemeLook(
                name = newName,
                base = if (lookColors == null && base != themeName) base else null,
                colors = lookColors,
                hasPicture = if (sourceStyle.hasPicture) true else null,
                pictureOpacity = if (abs(sourceStyle.pictureOpacity - 0.35) > 0.0001) sourceStyle.pictureOpacity else null,
            )
            copy(looks = if (look.isEmpty) looks - themeName.name else looks + (themeName.name to look))
        }
        // Passing a null dark look removes the target's dark look, so the target mirrors the
        // source on this point.
        val withDark = adopted.withDarkLook(source.darkLook(source.theme), themeName)
        // When the source has no saved typography for its theme, a snapshot of its current
        // settings is used.
        val typographyEntry = source.typography[source.theme.name] ?: ThemeTypography.create(source)
        // withTheme comes last so the adopted typography is applied and the target becomes the
        // current theme.
        return withDark.copy(typography = withDark.typography + (themeName.name to typographyEntry))
            .withTheme(themeName)
    }

    /** Takes every theme's look, dark look and typography from [source], except [except]. */
    fun withThemesFrom(source: ReadingSettings, except: ReadingTheme): ReadingSettings {
        var result = this
        for (themeName in ReadingTheme.entries) {
            if (themeName == except) continue
            // Custom slots always take the source's slot; built-in themes take the source's look,
            // or lose theirs when the source has none.
            val withLooks = source.themeCustom(themeName)?.let { result.withCustomSlot(themeName, it) }
                ?: result.copy(
                    looks = source.looks[themeName.name]?.let { result.looks + (themeName.name to it) }
                        ?: (result.looks - themeName.name),
                )
            // Dark look and typography follow the same rule, where absence in source removes the
            // entry here.
            val withDark = withLooks.withDarkLook(source.darkLook(themeName), themeName)
            result = withDark.copy(
                typography = source.typography[themeName.name]?.let { withDark.typography + (themeName.name to it) }
                    ?: (withDark.typography - themeName.name),
            )
        }
        return result
    }

    // Margins are read from the clamped copy and a negative span counts as 0; for example x 10.2,
    // span 200 and topMargin 0.2 (clamped to 0.15) give 10.2 + 30 = 40.2, rounded to 40.
    fun pageShift(xPercent: Double, yPercent: Double, pageSpan: Double): Pair<Double, Double> {
        val resolved = clamped()
        val span = max(pageSpan, 0.0)
        val dx = Math.round(xPercent + span * resolved.topMargin).toDouble()
        val dy = Math.round(yPercent + span * resolved.bottomMargin).toDouble()
        return dx to dy
    }

    fun isDarkAppearance(systemDark: Boolean): Boolean = when (appearance) {
        ReadingAppearance.matchDevice -> systemDark
        ReadingAppearance.light -> false
        ReadingAppearance.dark -> true
    }

    fun colors(systemDark: Boolean): ReaderPalette = colorsFor(theme, isDarkAppearance(systemDark))

    // Precedence runs dark look (only when dark), custom slot, stored colours, then the palette of
    // the stored base and finally the theme's own palette for the given dark flag.
    fun colorsFor(themeName: ReadingTheme, dark: Boolean): ReaderPalette {
        if (dark) {
            darkLook(themeName)?.let { return it.palette }
        }
        themeCustom(themeName)?.let { return it.palette }
        looks[themeName.name]?.let { look ->
            look.colors?.let { return it.palette }
            look.base?.let { return it.palette(dark) }
        }
        return themeName.palette(dark)
    }

    /** The built-in theme whose colours the current theme is based on. */
    private fun baseTheme(): ReadingTheme = looks[theme.name]?.base ?: theme

    fun isTextured(): Boolean = isTextured(theme)

    fun isTextured(dark: Boolean): Boolean = isTextured(theme, dark)

    fun isTexturedOnDevice(systemDark: Boolean): Boolean = isTextured(isDarkAppearance(systemDark))

    // When dark and a dark look exists, its picture flag decides even when it is false.
    fun isTextured(themeName: ReadingTheme, dark: Boolean): Boolean {
        if (dark) {
            darkLook(themeName)?.let { return it.hasPicture }
        }
        return isTextured(themeName)
    }

    // A built-in theme counts as textured only when its look stores hasPicture as true.
    fun isTextured(themeName: ReadingTheme): Boolean =
        themeCustom(themeName)?.hasPicture ?: (looks[themeName.name]?.hasPicture == true)

    /** Whether two pages fit side by side in a landscape area of this size. */
    fun fitsTwoPages(width: Double, height: Double): Boolean =
        twoPages && width >= 700.0 && height >= 480.0 && width > height

    // Bold base themes add 1.0 before clamping; for example boldness -0.4 gives 0.6, while 0.5
    // gives 1.5, clamped to 1.0.
    val effectiveBoldness: Double get() = (boldness + boldOffset()).coerceIn(-1.0, 1.0)

    fun boldOffset(): Double = if (baseTheme().isBold) 1.0 else 0.0

    /** [faceWeight] when it still matches the current boldness, else null. */
    val resolvedFaceWeight: Int?
        get() {
            // The face weight is dropped when effective boldness is near zero, or when boldness no
            // longer equals weightFor(fw) minus the bold offset to within 0.002.
            val fw = faceWeight ?: return null
            if (abs(effectiveBoldness) < 0.01) return null
            val expected = FontWeights.weightFor(fw) - boldOffset()
            return if (abs(boldness - expected) < 0.002) fw else null
        }

    val resolvedWeight: Int?
        get() {
            val bold = effectiveBoldness
            if (abs(bold) < 0.01) return null
            // With no matching face weight the weight is derived linearly, for example boldness
            // 0.5 gives 400 + 150 = 550 and -1 gives 100.
            return resolvedFaceWeight ?: Math.round(400 + 300 * bold).toInt()
        }

    /** A positive boldness with no matching face weight needs synthetic bold. */
    val needsSyntheticBold: Boolean get() = effectiveBoldness >= 0.01 && resolvedFaceWeight == null

    fun weightSteps(weights: List<Int>): List<FontWeightStep> = FontWeights.weightSteps(weights, boldOffset())

    /** The step after the current one, cycling back to the first. */
    fun nextWeightStep(weights: List<Int>): FontWeightStep? {
        // The current step is matched against the clamped boldness and face weight; when it
        // matches, the index advances modulo the count, so the last step wraps to the first.
        val steps = weightSteps(weights)
        val fallback = steps.firstOrNull() ?: return null
        val resolved = clamped()
        val current = steps.indexOfFirst {
            abs(it.boldness - resolved.boldness) < 0.002 && it.faceWeight == resolved.resolvedFaceWeight
        }
        if (current >= 0) return steps[(current + 1) % steps.size]
        // With no exact match the search moves to the first non-thickened step heavier than the
        // current weight, then to a thickened last step if it is heavier, and otherwise back to
        // the first step.
        val regular = steps.firstOrNull { it.faceWeight == null && !it.isThickened }?.weight ?: 400
        val from = resolved.resolvedWeight ?: regular
        return steps.firstOrNull { !it.isThickened && it.weight > from }
            ?: steps.last().takeIf { it.isThickened && from < it.weight }
            ?: fallback
    }

    fun withWeightStep(step: FontWeightStep): ReadingSettings =
        copy(
            boldness = step.boldness,
            faceWeight = if (step.faceWeight == null) null else step.faceWeight,
        )

    /** A copy with every value clamped to its allowed range. */
    fun clamped(): ReadingSettings =
        copy(
            fontSize = fontSize.coerceIn(12.0, 36.0),
            boldness = (if (boldness.isFinite()) boldness else 0.0).coerceIn(-1.0, 1.0),
            faceWeight = faceWeight?.coerceIn(1, 1_000),
            lineHeight = lineHeight.coerceIn(1.0, 2.4),
            margin = margin.coerceIn(0.015, 0.18),
            rightMargin = rightMargin.coerceIn(0.015, 0.18),
            topMargin = topMargin.coerceIn(0.0, 0.15),
            bottomMargin = bottomMargin.coerceIn(0.0, 0.15),
            letterSpacing = letterSpacing.coerceIn(0.0, 0.30),
            wordSpacing = wordSpacing.coerceIn(0.0, 1.0),
            paragraphSpacing = paragraphSpacing?.coerceIn(0.0, 2.0),
            curlSpeed = (if (curlSpeed.isFinite()) curlSpeed else 0.8).coerceIn(curlSpeedRange),
            darkLooks = darkLooks
                ?.filterKeys { key -> ReadingTheme.entries.any { it.name == key } }
                ?.mapValues { (_, look) ->
                    look.copy(
                        pictureOpacity = (if (look.pictureOpacity.isFinite()) look.pictureOpacity else 0.35)

                            .coerceIn(0.0, 1.0),
                        name = null,
                    )
                }
                ?.ifEmpty { null },
        )

    companion object {
        // Every parameter holds its declared default.
        val DEFAULT = ReadingSettings()

        val curlSpeedRange = 0.4..1.5

        // Only the page-turn direction and spine spreads are reset; all other settings pass
        // through unchanged.
        fun withDeviceDefaults(settings: ReadingSettings): ReadingSettings =
            settings.copy(pageTurnReversed = false, spreadsAtSpine = false)
    }
}
