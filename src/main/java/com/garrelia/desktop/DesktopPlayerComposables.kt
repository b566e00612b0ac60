/*
 * Holds one shared set of Compose UI fragments for the desktop player: icons, text labels and
 * button row contents. Each is stored as a composable lambda value in a singleton object, so
 * callers pass them straight into slot parameters instead of building them inline. Each lambda
 * reads its text through Localizer.localize when it is composed, not when the object is created. A
 * second block of getter properties exposes some of these lambdas under other names, and two plain
 * functions return localized strings for use outside composition.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.Forward30
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardDoubleArrowRight
import androidx.compose.material.icons.outlined.PictureInPictureAlt
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Composable lambdas shared by the desktop player views.
 */
public object DesktopPlayerComposables {
    /**
     * Each lambda value is created once, when the object is initialized. The Localizer call inside
     * runs again on every composition, so the text follows whatever Localizer returns at that
     * moment.
     */
    public val backToBookTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Back to the Book"))
    }

    /**
     * contentDescription is null, so accessibility services skip this icon. Use it only beside
     * text that already names the action, unlike bookIconWithLabelLambda below.
     */
    public val bookIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Outlined.MenuBook,
            contentDescription = null,
        )
    }

    /**
     * Same icon as bookIconLambda, but it is announced with the localized phrase.
     * bookIconAltLambda further down builds an identical icon as a separate lambda instance.
     */
    public val bookIconWithLabelLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Outlined.MenuBook,
            contentDescription = Localizer.localize("Back to the Book"),
        )
    }

    /**
     * Calls BackFifteen with only the localized label. back15SizedLambda makes the same call with
     * 32.dp added.
     */
    public val back15SecondsTextLambda: @Composable () -> Unit = {
        BackFifteen(Localizer.localize("Back 15 Seconds"))
    }

    /**
     * When an icon like this stands alone in a button, its contentDescription is the only
     * accessible name that button has.
     */
    public val forward30IconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Forward30,
            contentDescription = Localizer.localize("Forward 30 Seconds"),
        )
    }

    public val previousIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.SkipPrevious,
            contentDescription = Localizer.localize("Previous"),
        )
    }

    public val nextIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.SkipNext,
            contentDescription = Localizer.localize("Next"),
        )
    }

    public val subtitlesIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Subtitles,
            contentDescription = Localizer.localize("Subtitles"),
        )
    }

    public val fullScreenIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Fullscreen,
            contentDescription = Localizer.localize("Full Screen"),
        )
    }

    public val hidePlayerIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.KeyboardDoubleArrowRight,
            contentDescription = Localizer.localize("Hide the Player"),
        )
    }

    public val stopPlayingIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = Localizer.localize("Stop Playing"),
        )
    }

    /**
     * The RowScope receiver lets this be passed as the content slot of a Row-based button. The
     * leading space is added outside the localized string, so translations need not carry it, and
     * it separates the text from the 18.dp icon.
     */
    public val soundRowIconLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.GraphicEq,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(" " + Localizer.localize("Sound"))
    }

    /**
     * Same Check icon as checkIconLambda, but with a spoken label, so the mark alone tells
     * assistive tools that the item is chosen.
     */
    public val chosenIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = Localizer.localize("Chosen"),
        )
    }

    public val subtitlesRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Subtitles,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(" " + Localizer.localize("Subtitles"))
    }

    public val pictureInPictureIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.PictureInPictureAlt,
            contentDescription = Localizer.localize("Picture in Picture"),
        )
    }

    /**
     * Decorative check mark with a null description, so a neighbouring label must convey the
     * state.
     */
    public val checkIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = null,
        )
    }

    /**
     * Takes the error color from the surrounding MaterialTheme colorScheme, so it follows
     * whichever theme is active.
     */
    public val turnOffSleepTimerTextLambda: @Composable () -> Unit = {
        Text(
            Localizer.localize("Turn Off Sleep Timer"),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The ellipsis is a single character and is part of the phrase passed to Localizer.
     */
    public val otherLengthTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Other Length…"))
    }

    public val endOfChapterTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("End of Chapter"))
    }

    public val startRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(Localizer.localize("Start"))
    }

    public val cancelRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    public val sleepTimerTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Sleep Timer"))
    }

    /**
     * The character is the Unicode minus sign rather than an ASCII hyphen. Like the plus in
     * plusRowLambda, it is shown without localization.
     */
    public val minusRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text("−")
    }

    public val plusRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text("+")
    }

    public val tracksIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.FormatListNumbered,
            contentDescription = Localizer.localize("Tracks"),
        )
    }

    /**
     * Decorative, with a null description, so whatever control shows it needs its own accessible
     * label.
     */
    public val volumeIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
            contentDescription = null,
        )
    }

    public val chaptersIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Outlined.List,
            contentDescription = Localizer.localize("Chapters"),
        )
    }

    public val minimizeIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.KeyboardArrowDown,
            contentDescription = Localizer.localize("Minimize"),
        )
    }

    public val bookIconAltLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Outlined.MenuBook,
            contentDescription = Localizer.localize("Back to the Book"),
        )
    }

    /**
     * SemiBold weight sets this row apart from the regular-weight Start and Cancel rows.
     */
    public val stopRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(
            Localizer.localize("Stop"),
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        )
    }

    /**
     * The Sized variants repeat the transport icons above at 32.dp instead of the Icon default
     * size. Their descriptions are unchanged.
     */
    public val previousSizedLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.SkipPrevious,
            contentDescription = Localizer.localize("Previous"),
            modifier = Modifier.size(32.dp),
        )
    }

    /**
     * Same BackFifteen call as back15SecondsTextLambda, with 32.dp passed as the second argument.
     */
    public val back15SizedLambda: @Composable () -> Unit = {
        BackFifteen(Localizer.localize("Back 15 Seconds"), 32.dp)
    }

    public val forward30SizedLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Forward30,
            contentDescription = Localizer.localize("Forward 30 Seconds"),
            modifier = Modifier.size(32.dp),
        )
    }

    public val nextSizedLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.SkipNext,
            contentDescription = Localizer.localize("Next"),
            modifier = Modifier.size(32.dp),
        )
    }

    /**
     * Builds the same text as cancelRowLambda, but as its own lambda instance.
     * dismissButtonContent returns this one.
     */
    public val cancelPlaylistRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    public val newPlaylistRowLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        Text(Localizer.localize("New Playlist…"))
    }

    public val addToQueueIconLambda: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Outlined.PlaylistAdd,
            contentDescription = Localizer.localize("Add to Queue or Playlist"),
        )
    }

    public val playAllNextTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Play All Next"))
    }

    public val playAllLastTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Play All Last"))
    }

    public val addAllToPlaylistTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Add All to a Playlist…"))
    }

    public val playTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Play"))
    }

    public val playNextTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Play Next"))
    }

    public val playLastTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Play Last"))
    }

    public val addToPlaylistTextLambda: @Composable () -> Unit = {
        Text(Localizer.localize("Add to Playlist…"))
    }

    // ── The same lambdas under the names the player views read them by ──
    val Instance: DesktopPlayerComposables get() = this
    /**
     * Without JvmName, both Instance and instance would compile to a JVM getter named getInstance
     * and clash. This one is exposed to Java as instanceOf. Both return the object itself.
     */
    @get:JvmName("instanceOf")
    val instance: DesktopPlayerComposables get() = this
    /**
     * Each getter hands back the stored lambda, so every read yields the same instance rather than
     * a new one. The unprefixed labels map to the Play All and Add All variants, while the
     * track-prefixed ones below map to the single-item texts.
     */
    val playNextLabel: @Composable () -> Unit get() = playAllNextTextLambda
    val playLastLabel: @Composable () -> Unit get() = playAllLastTextLambda
    val addToPlaylistLabel: @Composable () -> Unit get() = addAllToPlaylistTextLambda
    val playLabel: @Composable () -> Unit get() = playTextLambda
    val trackPlayNextLabel: @Composable () -> Unit get() = playNextTextLambda
    val trackPlayLastLabel: @Composable () -> Unit get() = playLastTextLambda
    val trackAddToPlaylistLabel: @Composable () -> Unit get() = addToPlaylistTextLambda
    /**
     * backIcon is the labelled book icon. skipBackIcon reaches BackFifteen through
     * back15SecondsTextLambda.
     */
    val backIcon: @Composable () -> Unit get() = bookIconWithLabelLambda
    val skipBackIcon: @Composable () -> Unit get() = back15SecondsTextLambda
    val skipForwardIcon: @Composable () -> Unit get() = forward30IconLambda
    val nextIcon: @Composable () -> Unit get() = nextIconLambda
    val previousIcon: @Composable () -> Unit get() = previousIconLambda
    val tracksIcon: @Composable () -> Unit get() = subtitlesIconLambda
    val filterIcon: @Composable () -> Unit get() = fullScreenIconLambda
    val repeatIcon: @Composable () -> Unit get() = hidePlayerIconLambda
    val resetIcon: @Composable () -> Unit get() = stopPlayingIconLambda
    /**
     * Both keep the RowScope receiver of their sources, so they fit only slots that supply a
     * RowScope.
     */
    val dismissButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit get() = cancelPlaylistRowLambda
    val newPlaylistButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit get() = newPlaylistRowLambda

    /**
     * These are plain String functions rather than composables, so callers outside composition can
     * use them. Each call asks Localizer again instead of caching the result.
     */
    fun audioLanguage(): String = Localizer.localize("Sound")
    fun subtitles(): String = Localizer.localize("Subtitles")
}

/** The player views' labels and icons, under the name the bar reads them by. */
typealias StringResources = DesktopPlayerComposables
