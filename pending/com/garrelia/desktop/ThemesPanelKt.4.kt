package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Gradient
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.TextRotateVertical
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.reader.PageTurnStyle
import androidx.compose.material3.Text

// Icon shown for each page-turn style.
private fun transitionIcon(style: PageTurnStyle): ImageVector = when (style) {
    // Because this `when` has no else branch, it must cover every style, so a new style will not
    // compile until it is given an icon here.
    PageTurnStyle.slide -> Icons.Outlined.SwapHoriz
    PageTurnStyle.pageCurl -> Icons.Outlined.AutoStories
    PageTurnStyle.fade -> Icons.Outlined.Gradient
    PageTurnStyle.fold -> Icons.AutoMirrored.Outlined.MenuBook
    PageTurnStyle.scroll -> Icons.Outlined.SwapVert
    PageTurnStyle.scrollSideways -> Icons.Outlined.TextRotateVertical
}

// A serif "A" drawn at the given size; dimmed when disabled.
@Composable
private fun SizeButton(description: String, size: Int, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // Disabled buttons are both dimmed and made unclickable. The merged semantics give the box a
    // single spoken description in place of the bare "A" glyph.
    Box(
        modifier = modifier.height(44.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph's own size shows what the button does. Using sp makes it follow the user's
        // font scale.
        Text(
            "A",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = size.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
        )
    }
}

@Composable
private fun QuickIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // Clipping comes before background and clickable so that both the 8% tint and the press ripple
    // keep the rounded corners.
    Box(
        modifier = Modifier.size(width = 52.dp, height = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colorScheme.onSurface.copy(alpha = 0.08f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, description,
            modifier = Modifier.size(22.dp),
            tint = colorScheme.primary,
        )
    }
}
