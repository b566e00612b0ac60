/*
 * Holds ready-built composable lambdas for reader menus, buttons and dialogs, each drawing one
 * localized Text or one Icon. Each value is built once, when the object is first accessed. The
 * Localizer lookup and any theme colour read run inside the lambda body, so they happen each time
 * that content is composed rather than at object start-up. Callers hand these values straight to
 * Compose content slots, and the two lambda shapes fit slots that give a RowScope receiver and
 * slots that give none.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared, state-free composable labels and icons used by the reader views.
 */
internal object ComposeMenuCache {
    /**
     * The RowScope receiver lets this be passed where a slot's content runs inside a Row, such as
     * a button's content; the lambdas typed as plain () -> Unit fit slots without that receiver.
     */
    val previousChapterLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Previous Chapter")) }

    val nextChapterLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Next Chapter")) }

    val playAudiobookLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Play the Audiobook from Here")) }

    val followAudiobookLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Follow the Audiobook")) }

    val lineUpAudiobookLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Line Up the Audiobook Again")) }

    val wordsReadAloudLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Words Read Aloud")) }

    /**
     * The arrow is a literal character and goes through no Localizer lookup, so it is drawn the
     * same in every language.
     */
    val nextArrowLabel: @Composable (() -> Unit) = { Text("›") }

    /**
     * Because the lambda is stored in a val, callers get the same instance on every recomposition
     * instead of building a new one.
     */
    val okButtonLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("OK")) }

    val downloadButtonLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Download")) }

    val notNowButtonLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Not Now")) }

    val findWordsLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Find the Words on the Page")) }

    /**
     * The localized string is the icon's content description, which accessibility services read
     * out in place of the image.
     */
    val showOnPagesIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.MoreHoriz, Localizer.localize("Show on Pages")) }

    val saveCopyLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Save a Copy Without Watermarks…")) }

    /**
     * A null content description marks the icon as decorative, so it has no spoken label; the text
     * beside it in the same menu entry is expected to carry the meaning.
     */
    val addPageIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.PostAdd, null) }

    /**
     * MaterialTheme.colorScheme.error is read during composition, so the red tint follows
     * whichever colour scheme the surrounding theme provides.
     */
    val forgetPasswordLabel: @Composable (() -> Unit) = {
        Text(Localizer.localize("Forget This PDF’s Password"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * This icon uses the same error tint as the label above, so both match when shown together.
     */
    val passwordIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Key, null, tint = MaterialTheme.colorScheme.error) }

    val slowerIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Remove, Localizer.localize("Slower")) }

    val fasterIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Add, Localizer.localize("Faster")) }

    val stopAutoScrollIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Close, Localizer.localize("Stop Auto-Scroll")) }

    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, so the back arrow points
     * toward the start edge in either direction.
     */
    val closeBookIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, Localizer.localize("Close the Book")) }

    val pagesLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Pages")) }

    val addPageAfterLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Add a Page After This One")) }

    val addPageAtEndLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Add a Page at the End")) }

    val typeOnPageLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Type on This Page")) }

    /**
     * The List icon is also auto-mirrored, so its bullet column moves to the right edge in
     * right-to-left layouts.
     */
    val contentsIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Outlined.List, Localizer.localize("Contents")) }

    val searchIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Search, Localizer.localize("Search in Book")) }

    val notesIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.EditNote, Localizer.localize("Notes & Highlights")) }

    val settingsIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.TextFields, Localizer.localize("Themes & Settings")) }

    val autoScrollIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.ArrowCircleDown, Localizer.localize("Auto-Scroll")) }

    val exitFullScreenIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.FullscreenExit, Localizer.localize("Exit Full Screen")) }

    val fullScreenIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Fullscreen, Localizer.localize("Full Screen")) }

    val editTogetherIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.GroupAdd, Localizer.localize("Edit Together")) }

    val zoomOutIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.ZoomOut, Localizer.localize("Zoom Out")) }

    val zoomInIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.ZoomIn, Localizer.localize("Zoom In")) }

    val readInViewerLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Read in calibre-web's Viewer")) }

    /**
     * okButtonLabel, this value and watermarksConfirmLabel all render the same "OK" text, but each
     * is a separate lambda instance. A slot can therefore be given its own instance while still
     * showing the same label.
     */
    val watermarksOkLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("OK")) }

    val watermarksConfirmLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("OK")) }

    val watermarksLabel: @Composable (() -> Unit) = { Text(Localizer.localize("Watermarks")) }

    /**
     * This uses the error colour to mark the destructive action, as forgetPasswordLabel does.
     */
    val deletePageLabel: @Composable (RowScope.() -> Unit) = {
        Text(Localizer.localize("Delete Page"), color = MaterialTheme.colorScheme.error)
    }

    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }

    /**
     * The lookup key is a full sentence, so the translation entry must match it character for
     * character.
     */
    val deleteNoteText: @Composable (() -> Unit) = { Text(Localizer.localize("Its handwriting, boxes and notes are deleted with it.")) }

}
