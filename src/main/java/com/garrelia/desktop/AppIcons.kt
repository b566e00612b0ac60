package com.garrelia.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Image
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.Window
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import com.garrelia.core.localization.Localizer

/**
 * Desktop taskbar / window icons for macOS, Windows, and Linux.
 */
object AppIcons {

    private val iconSizes = listOf(16, 24, 32, 48, 64, 128, 256)

    /** Loads the bundled icon of the given pixel size, or null if there is none. */
    fun loadIcon(size: Int): BufferedImage? =
        AppIcons::class.java.getResourceAsStream("/icons/calibre-reader-$size.png")?.use { stream ->
            ImageIO.read(stream)
        }

    /**
     * Sizes without a bundled file are skipped, so this list may be empty.
     */
    val images: List<Image> by lazy { iconSizes.mapNotNull(::loadIcon) }

    val painter: Painter by lazy {
        // A 1×1 transparent image stands in when the 256 px icon is missing, so the painter always
        // exists.
        val image = loadIcon(256) ?: BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        BitmapPainter(image.toComposeImageBitmap())
    }

    fun applyWindowIcons(window: Window) {
        // If setting the icons fails, the window keeps its default icon.
        runCatching {
            if (images.isNotEmpty()) window.iconImages = images
        }
    }

    /** Sets the X11 application class name and, on macOS, the Dock icon. */
    fun configureDesktop() {
        runCatching {
            val toolkit = Toolkit.getDefaultToolkit()
            // Only the X11 toolkit has this private field. It is static, hence set(null, …). Any
            // reflection failure is swallowed.
            if (toolkit.javaClass.name == "sun.awt.X11.XToolkit") {
                val field = toolkit.javaClass.getDeclaredField("awtAppClassName")
                field.isAccessible = true
                field.set(null, "calibre-reader")
            }
        }
        runCatching {
            val os = System.getProperty("os.name") ?: ""
            if (os.startsWith("Mac") && Taskbar.isTaskbarSupported()) {
                // Asks for a 512 px icon, which is not in iconSizes; if it is missing, the Dock
                // icon is left unchanged.
                Taskbar.getTaskbar()
                    .takeIf { it.isSupported(Taskbar.Feature.ICON_IMAGE) }
                    ?.let { taskbar -> loadIcon(512)?.let { taskbar.iconImage = it } }
            }
        }
    }

    /** The Smaller button's sign, described for screen readers. */
    @Composable
    fun Smaller() = Icon(Icons.Rounded.Remove, Localizer.localize("Smaller"))

    /** The Bigger button's sign, described for screen readers. */
    @Composable
    fun Bigger() = Icon(Icons.Rounded.Add, Localizer.localize("Bigger"))

    /** The label of the button that puts the size back to the usual one. */
    @Composable
    fun UsualSize() = Text(Localizer.localize("Usual Size"))
}
