/*
 * Renders a reader's display name and a circular avatar in Compose, and maps each reading tier to
 * an icon. ReaderName shows the name through LocationFormatter but gives screen readers the plain
 * name. ReaderAvatar keeps a bitmap in remembered state keyed by id and icon. A launched effect
 * clears that state, downloads the image through the navigation state, decodes it on the Default
 * dispatcher and stores the result. The box then recomposes to show either the cropped image or an
 * initial on a tinted circle.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.readers.LocationFormatter
import com.garrelia.core.readers.ReadingTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

@Composable
fun ReaderName(
    name: String,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
) {
    // The visible text carries the "@" prefix, while the semantics block sets the content
    // description to the bare name so assistive tools do not read the symbol.
    Text(
        text = LocationFormatter.withAtPrefix(name),
        modifier = modifier.semantics { applyContentDescription(name, this) },
        fontWeight = fontWeight,
        style = style,
    )
}

@Composable
fun ReaderAvatar(
    id: Int,
    name: String,
    icon: String?,
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    // Read during composition from the LocalAppState composition local; the effect below captures
    // this instance for its download.
    val session = LocalAppState.current.getNavigationState()

    // Read once so that the tinted background and the initial share the same theme primary color.
    val primaryFallbackColor = MaterialTheme.colorScheme.primary

    // Keyed on id and icon, so a change to either creates a fresh holder starting at null instead
    // of briefly showing the previous reader's picture.
    val imageBitmap = remember(id, icon) { mutableStateOf<ImageBitmap?>(null) }

    // Because it uses the same keys, a change of id or icon cancels any load still running and
    // starts a new one.
    LaunchedEffect(id, icon) {
        imageBitmap.setAvatarBitmap(null) // Clear the previous image before loading
        // A null icon leaves the state null after the clear above, so the initial stays visible.
        if (icon != null) {
            val binary = session.downloadImage(id, icon)
            // A null download result also leaves the avatar on the initial fallback.
            if (binary != null) {
                // Decode off the calling thread
                val bitmap = withContext(Dispatchers.Default) {
                    decodeBitmap(binary)
                }
                imageBitmap.setAvatarBitmap(bitmap)
            } else {
                imageBitmap.setAvatarBitmap(null)
            }
        }
    }

    // The circular clip applies to both the image and the fallback layers.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            // Replaces the semantics of the avatar's content
            .clearAndSetSemantics { emptySemantics() },
        contentAlignment = Alignment.Center
    ) {
        // Reading the state here makes this content recompose when the effect stores a bitmap.
        val loadedBitmap = imageBitmap.readBitmapState()
        if (loadedBitmap != null) {
            Image(
                bitmap = loadedBitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Initials fallback while no bitmap is loaded
            Box(modifier = Modifier.fillMaxSize().background(color = primaryFallbackColor.copy(alpha = 0.18f)))
            // Drawn over the tinted box. For example, the name "mira" at the default 28.dp gives
            // "M" at 12.6sp (28 × 0.45), and an empty name gives empty text.
            Text(
                text = name.take(1).uppercase(),
                color = primaryFallbackColor,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

private val accentColor2      = Color(0xFF5856D6)
private val amberAccent       = Color(0xFFFFCC00)
private val accentColor       = Color(0xFFFF9500)
private val pinkAccent        = Color(0xFFFF2D55)
private val checkedColor      = Color(0xFF34C759)

// Icon shown for each reading tier
internal fun ReadingTier.getIcon(): ImageVector {
    // The when is used as a value, so every tier needs a branch, and a new tier will not compile
    // until it is mapped here.
    return when (this) {
        ReadingTier.Bookmark -> Icons.Filled.Bookmark
        ReadingTier.Book -> Icons.Filled.Book
        ReadingTier.Shelf -> Icons.AutoMirrored.Filled.LibraryBooks
        ReadingTier.Library -> Icons.Filled.AccountBalance
    }
}

/** Screen readers hear the plain name, without the "@". */
private fun applyContentDescription(name: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = name
}

/** The avatar's semantics are cleared, so it is not announced. */
private fun SemanticsPropertyReceiver.emptySemantics() {}

private fun MutableState<ImageBitmap?>.setAvatarBitmap(bitmap: ImageBitmap?) = set(bitmap)

/**
 * Reads the holder's value, so a caller running in composition recomposes when the value changes.
 */
private fun MutableState<ImageBitmap?>.readBitmapState(): ImageBitmap? = value
