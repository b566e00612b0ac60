/*
 * Helpers for the desktop profile screens: a password visibility toggle, relative time text
 * measured against a stored instant, navigation to the profile and its sheets, accessibility
 * descriptions, and changes to the reader's icon. Icon changes run as coroutines on a scope the
 * caller passes in: a chosen file is read on the IO dispatcher and then uploaded, and an emoji is
 * drawn on the Default dispatcher and uploaded with isMine = true. Removing the icon calls
 * deleteIcon. encodeScaledJpeg fits an image onto a white square and returns JPEG bytes, or null
 * when encoding gives no data.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.AvatarGenerator
import com.garrelia.core.readers.RelativeTimeFormatter
import com.garrelia.core.readers.ReadersUser
import java.awt.FileDialog
import java.time.Instant
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import androidx.compose.material3.Text

// Accent colors.
private val OrangeAccent = Color(0xFFFF9500)
private val IndigoAccent = Color(0xFF5856D6)

/**
 * Trailing icon of the password field that toggles whether the value is shown.
 */
@Composable
internal fun visibilityToggleButton(
    isShowing: MutableState<Boolean>,
    label: String
) {
    // Each press writes the opposite of the current value, so repeated presses flip it back and
    // forth.
    IconButton(onClick = {
        writeToggle(isShowing, !readToggle(isShowing))
    }) {
        // While the value is shown, the button offers the VisibilityOff icon and the "Hide"
        // description; otherwise it offers Visibility and "Show". Both are filled in with the same
        // label.
        Icon(
            imageVector = if (readToggle(isShowing)) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (readToggle(isShowing)) Localizer.localize("Hide %1$@", label) else Localizer.localize("Show %1$@", label)
        )
    }
}

private fun getSelectedInstant(instantModel: MutableState<Instant>): Instant {
    return instantModel.value
}

private fun setSelectedInstant(instantModel: MutableState<Instant>, value: Instant) {
    instantModel.value = value
}

/**
 * The reference point is the instant held in instantModel, not the system clock, so the text
 * depends on whatever setSelectedInstant last stored.
 */
internal fun formatRelativeTime(instantModel: MutableState<Instant>, instant: Instant): String {
    return RelativeTimeFormatter.elapsedAgo(
        instant,
        getSelectedInstant(instantModel)
    )
}

internal fun openAccount(navigator: Navigator) {
    navigator.push(DesktopScreen.Profile)
}

internal fun accountDescription(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = Localizer.localize("Your Calibre Reader Account")
}

@Composable
internal fun accountButton(user: ReadersUser) {
    ReaderAvatar(
        user.id,
        user.name,
        user.icon,
        30.dp
    )
}

/**
 * Pushes the same Profile screen as openAccount.
 */
internal fun openAccountFromSignUp(navigator: Navigator) {
    navigator.push(DesktopScreen.Profile)
}

internal fun signUpDescription(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = Localizer.localize("Sign Up for a Calibre Reader Account")
}

/**
 * Draws the image scaled by `size / sourceSize`, centered on a white square of `size` pixels,
 * and encodes the result as a JPEG of the given quality (0.0 to 1.0).
 */
internal fun encodeScaledJpeg(sourceSize: Int, source: Image, size: Int, quality: Double): ByteArray? {
    // The scale uses sourceSize rather than the image's own width, so a non-square image keeps its
    // aspect ratio. For example, a 200x100 source with sourceSize 200 and size 100 gives scale 0.5
    // and w=100, h=50, drawn at (0, 25).
    val surface = Surface.makeRasterN32Premul(size, size)
    val canvas = surface.canvas
    // JPEG has no alpha, so any part of the square the image leaves uncovered shows as white.
    canvas.clear(java.awt.Color.WHITE.rgb)
    val scale = size.toFloat() / sourceSize
    val w = source.width * scale
    val h = source.height * scale
    canvas.drawImageRect(source, Rect.makeXYWH((size - w) / 2f, (size - h) / 2f, w, h))
    // Quality maps from 0.0–1.0 to 0–100 by truncation, so 0.855 becomes 85.
    val data = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.JPEG, (quality * 100).toInt())
    return data?.bytes
}

internal fun choosePhoto(scope: CoroutineScope, session: ReadersSession) {
    val dialog = createFileDialog(Localizer.localize("Choose a Photo\u2026"), FileDialog.LOAD)
    dialog.isVisible = true
    // Nothing is launched if the dialog returns no files or an empty array.
    val file = dialog.files?.firstOrNull() ?: return
    // The upload runs in scope, so this function returns before the upload finishes.
    scope.launch { uploadChosenPhoto(session, file) }
}

internal fun removePhoto(scope: CoroutineScope, session: ReadersSession) {
    scope.launch { deletePhoto(session) }
}

private fun openProfileSheet(navigator: Navigator) {
    navigator.push(DesktopScreen.EditProfile)
}

/**
 * One circular button per available icon; clicking it saves that icon for the user.
 */
@Composable
internal fun FlowRowScope.iconPickerRow(accent: Color, scope: CoroutineScope, session: ReadersSession) {
    // Tiles follow the order of AvatarGenerator.emojis.
    for (emoji in AvatarGenerator.emojis) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.1f))
                .clickable { scope.launch { saveSelectedIcon(session, emoji) } }
                .semantics { contentDescription = Localizer.localize("Icon: %1$@", emoji) },
            contentAlignment = Alignment.Center
        ) {
            Text(emoji, fontSize = 22.sp)
        }
    }
}

private fun openReaders(navigator: Navigator) {
    navigator.navigate(AppAction.Friends)
}

/** Uploads the photo in [file], made small enough for an icon. */
private suspend fun uploadChosenPhoto(session: ReadersSession, file: File) {
    // Only reading the file moves to the IO dispatcher. uploadIcon runs back on the caller's
    // context.
    session.uploadIcon(withContext(Dispatchers.IO) { loadImageBytes(file) })
}

/** Takes the reader's icon away. */
private suspend fun deletePhoto(session: ReadersSession) {
    session.deleteIcon()
}

/** Makes [emoji] the reader's icon: drawn on a tile of its own colour and uploaded as an emoji icon. */
private suspend fun saveSelectedIcon(session: ReadersSession, emoji: String) {
    // Drawing and encoding the emoji run on the Default dispatcher. The upload itself stays on the
    // caller's context.
    session.uploadIcon(withContext(Dispatchers.Default) { encodeImage(createInitialImage(emoji)) }, isMine = true)
}
