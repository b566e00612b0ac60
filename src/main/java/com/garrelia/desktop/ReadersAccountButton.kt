/*
 * Shows the readers area's offline banner and account button, and builds avatar image bytes. The
 * banner appears only after a first sync and rereads the clock every minute, so its relative-time
 * text ages while it stays on screen. The account button shows an avatar icon when a user is
 * signed in, and a sign-up text button otherwise. The image helpers draw a square initial on a
 * tinted background with Skia, and turn any decoded image into size-limited bytes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.AvatarGenerator
import com.garrelia.core.readers.OfflineTracker
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface
import org.jetbrains.skia.TextLine

private val pinkAccent = Color(0xFFFF2D55)
/**
 * Used at 12% alpha as the banner's background tint.
 */
private val accentColor = Color(0xFFFF9500)

@Composable
fun ReadersOfflineBanner() {
    val appState = LocalAppState.current
    val navigationState = appState.getNavigationState()

    // Nothing is drawn until a first sync time has been recorded.
    if (navigationState.lastSyncedAt == null) return

    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Kept as state so that replacing the instant recomposes the banner text.
    val currentTime = remember { mutableStateOf(Instant.now()) }
    // Refresh the current time every minute so the relative text stays up to date
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once and is cancelled when the banner leaves
        // composition.
        while (true) {
            delay(60_000L)
            setInstantState(currentTime, Instant.now())
        }
    }
    val nextPollAt = navigationState.nextPollAt
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accentColor.copy(alpha = 0.12f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = onSurfaceVariant
        )
        Text(
            text = OfflineTracker.offlineMessage(nextPollAt) { formatRelativeTime(currentTime, it) },
            style = MaterialTheme.typography.bodySmall,
            color = onSurfaceVariant
        )
    }
}

@Composable
fun ReadersAccountButton() {
    val appState = LocalAppState.current
    val navigationState = appState.getNavigationState()
    val networkSyncLabel = LocalActions.current
    val user = navigationState.user

    // A user object and the signed-in flag are both required; if either is missing, the sign-up
    // button is shown.
    if (user != null && navigationState.isSignedIn) {
        IconButton(
            onClick = { openAccount(networkSyncLabel) },
            modifier = Modifier.semantics { accountDescription(this) }
        ) {
            accountButton(user)
        }
    } else {
        TextButton(
            onClick = { openAccountFromSignUp(networkSyncLabel) },
            modifier = Modifier.semantics { signUpDescription(this) }
        ) {
            ProfileComposables.signUpContent(this)
        }
    }
}

fun createInitialImage(largeNumber: String): Image {
    // The avatar is a 96 by 96 pixel raster.
    val size = 96
    val surface = Surface.makeRasterN32Premul(size, size)
    val avatarCanvas = surface.canvas
    // Opaque background whose hue is derived from the text
    avatarCanvas.clear(
        java.awt.Color.HSBtoRGB(
            AvatarGenerator.hueFromString(largeNumber).toFloat(), 0.28f, 0.97f
        ) or 0xFF000000.toInt()
    )
    // The string must be non-empty, because codePointAt(0) throws otherwise; the font manager
    // picks a typeface that can draw the first code point.
    val matchingTypeface = FontMgr.default.matchFamilyStyleCharacter(
        null, FontStyle.NORMAL, null, largeNumber.codePointAt(0)
    )
    // The glyph size is 0.62 of the side, which is 59.52 px.
    val font = Font(matchingTypeface, size * 0.62f)
    val line = TextLine.make(largeNumber, font)
    // With a line width of 40 the x offset is 28, and with ascent -44 and descent 12 the baseline
    // is 48 + 16 = 64, so the glyph box is centred.
    avatarCanvas.drawTextLine(
        line,
        (size - line.width) / 2,
        size / 2f - (line.ascent + line.descent) / 2,
        Paint()
    )
    return surface.makeImageSnapshot()
}

fun encodeImage(scaledImage: Image): ByteArray? {
    val smallerSide = minOf(scaledImage.width, scaledImage.height)
    // A zero-sized image returns null without any encoding attempt.
    if (smallerSide <= 0) return null
    return AvatarGenerator.encodeWithinLimit { largeInt, sizeOffset ->
        encodeScaledJpeg(
            smallerSide,
            scaledImage,
            largeInt,
            sizeOffset
        )
    }
}

/**
 * Any failure to read or decode the file yields null instead of throwing.
 */
internal fun loadImageBytes(fader: File): ByteArray? =
    runCatching { encodeImage(Image.makeFromEncoded(fader.readBytes())) }.getOrNull()
