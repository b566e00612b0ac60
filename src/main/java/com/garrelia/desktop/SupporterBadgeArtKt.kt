/*
 * Draws small supporter badges on a Compose Canvas. Month plans get a rounded tag with a ribbon
 * band, two strap loops and a heart-shaped emblem; every other period gets a round seal with
 * ribbon tails, a ring of leaves, an inner ring and the same emblem. Each picture switches to
 * greys when not earned. Every position is a fraction of the canvas width or height, so one layout
 * works at any size, and the draw order decides which shapes cover which. A lazily built crown
 * vector icon sits alongside.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

@Composable
fun SupporterBadgeMark(
    kind: PlanPeriod,
    size: Dp = 16.dp,
    earned: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Height is always size and only the width shrinks. At the default 16.dp a year badge is
    // 13.76.dp wide and any other period is 14.4.dp wide.
    val width = if (kind == PlanPeriod.year) size * 0.86f else size * 0.9f
    Canvas(modifier = modifier.size(width, size)) {
        // Only PlanPeriod.month selects the month art; every other value draws the year seal.
        if (kind == PlanPeriod.month) {
            drawMonthBadge(earned = earned)
        } else {
            drawYearBadge(earned = earned)
        }
    }
}

/**
 * Layers are drawn back to front (body, ribbon band, loops, emblem), so each later shape covers
 * the earlier ones.
 */
private fun DrawScope.drawMonthBadge(earned: Boolean) {
    val w = size.width
    val h = size.height
    val capColors = if (earned) {
        listOf(Color(1.0f, 0.62f, 0.7f), Color(0.93f, 0.32f, 0.47f))
    } else {
        listOf(baseColor, baseColor.copy(alpha = 0.6f))
    }
    val ribbonColor = if (earned) Color(0.72f, 0.13f, 0.3f) else Color(0xFF8E8E93)
    // The body starts 0.14h down and is 0.86h tall, so its bottom lands exactly on the canvas
    // bottom; the gradient spans the same range.
    val capHeight = h * 0.14f
    val zigTop = capHeight

    drawPath(
        path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(left = 0f, top = zigTop, right = w, bottom = zigTop + h * 0.86f),
                    cornerRadius = CornerRadius(
                        x = w * 0.20f,
                    ),
                ),
            )
        },
        brush = Brush.verticalGradient(
            colors = capColors,
            startY = zigTop,
            endY = zigTop + h * 0.86f,
        ),
    )

    // Both loop sizes come from the width, not the height, so the loops keep their shape on a
    // narrower canvas.
    val loopW = w * 0.14f
    val loopH = w * 0.32f

    // The band shares the body's top edge and is 0.30h tall. Its rounded top matches the body's
    // corners and its square bottom sits inside the body.
    drawPath(
        path = buildRoundedRectPath(
            Rect(left = 0f, top = zigTop, right = w, bottom = zigTop + h * 0.30f),
            w * 0.20f,
        ),
        brush = SolidColor(ribbonColor),
    )

    val loopColor = if (earned) Color(0.55f, 0.1f, 0.22f) else Color(0xFF8E8E93)
    // The stroke never drops below 0.8 dp converted to pixels, so the loops stay visible at small
    // sizes.
    val loopStrokeWidth = max(w * 0.07f, 0.8f * density)
    val loopBaseY = 0f
    // The two loops and the 0.30w gap between them span 0.58w and are centred. With w = 100 the
    // loops start at x = 21 and x = 65, and the right one ends at 79.
    val loopOffsets = listOf(
        (w - (2 * loopW + w * 0.30f)) / 2,
        (w - (2 * loopW + w * 0.30f)) / 2 + loopW + w * 0.30f,
    )
    for (x in loopOffsets) {
        drawRoundRect(
            color = loopColor,
            topLeft = Offset(x, loopBaseY),
            size = Size(loopW, loopH),
            cornerRadius = CornerRadius(loopW / 2),
            style = Stroke(width = loopStrokeWidth),
        )
    }

    // The emblem is 0.46w wide and centred, and its top sits at 0.52h. With w = 0.9h its bottom
    // lands near 0.9h, inside the body.
    val shieldW = w * 0.46f
    val shieldH = w * 0.42f
    drawPath(
        path = buildShieldPath(
            Rect(
                left = (w - shieldW) / 2,
                top = h * 0.52f,
                right = (w + shieldW) / 2,
                bottom = h * 0.52f + shieldH,
            ),
        ),
        brush = SolidColor(Color.White),
    )
}

private fun DrawScope.drawYearBadge(earned: Boolean) {
    val w = size.width
    val h = size.height
    // The seal is laid out on a square of the badge width.
    val center = Offset(w / 2, w / 2)

    val sealColors = if (earned) {
        listOf(Color(1.0f, 0.86f, 0.42f), Color(0.86f, 0.58f, 0.1f))
    } else {
        listOf(baseColor, baseColor.copy(alpha = 0.65f))
    }
    val ribbonColor = if (earned) Color(0.86f, 0.22f, 0.4f) else Color(0xFF8E8E93)
    val laurelColor = if (earned) Color(0.42f, 0.55f, 0.16f) else baseColor.copy(alpha = 0.8f)

    val ribbonW = w * 0.26f
    val ribbonH = h * 0.42f
    val ribbonTopY = h * 0.56f
    val ribbonSpread = w * 0.06f
    // The same centring as the month loops. With w = 100 the tails start at x = 21 and x = 53,
    // with a 6-unit gap between them.
    val ribbonOffsets = listOf(
        (w - (2 * ribbonW + ribbonSpread)) / 2,
        (w - (2 * ribbonW + ribbonSpread)) / 2 + ribbonW + ribbonSpread,
    )
    // In Compose, positive degrees rotate clockwise. Turning each tail about its own centre swings
    // the left tail's bottom further left and the right tail's bottom further right, so the tails
    // fan out.
    val ribbonAngles = listOf(12f, -12f)
    for ((i, x) in ribbonOffsets.withIndex()) {
        val ribbonRect = Rect(x, ribbonTopY, x + ribbonW, ribbonTopY + ribbonH)
        withTransform({ rotate(ribbonAngles[i], ribbonRect.center) }) {
            drawPath(buildRibbonPath(ribbonRect), SolidColor(ribbonColor))
        }
    }

    // The seal is drawn after the ribbons, so it covers their tops, which start at 0.56h.
    drawCircle(
        brush = Brush.linearGradient(sealColors, Offset.Zero, Offset(w, w)),
        radius = w / 2,
        center = center,
    )

    val sx = center.x
    val sy = center.y
    // This yields five leaves per side, ten in all. For sign 1 the angles are 200, 227, 254, 281
    // and 308 degrees, which runs clockwise from just past the bottom up the left side. Sign -1
    // mirrors this up the right side.
    val seedWs = listOf(-1f, 1f)
    val seedRs = 0..4
    val seedStepAngle = 27f
    val seedStartAngle = 200f
    for (sign in seedWs) {
        for (i in seedRs) {
            val angle = sign * (seedStartAngle + i * seedStepAngle)
            withTransform({ rotate(angle, pivot = Offset(sx, sy)) }) {
                // The leaf centre is 0.37w above the seal centre before the rotation, so each oval
                // spans 0.265w to 0.475w from the centre and stays inside the seal's 0.5w radius.
                val leafPivot = Offset(sx, sy - w * 0.37f)
                // Each leaf is also tilted 35 degrees about its own centre, mirrored per side.
                withTransform({ rotate(sign * 35f, pivot = leafPivot) }) {
                    drawOval(
                        color = laurelColor,
                        topLeft = Offset(leafPivot.x - w * 0.055f, leafPivot.y - w * 0.105f),
                        size = Size(w * 0.11f, w * 0.21f),
                    )
                }
            }
        }
    }

    drawCircle(
        color = Color.White.copy(if (earned) 0.7f else 0.4f),
        radius = w / 2 - w * 0.22f,
        center = center,
        style = Stroke(max(w * 0.04f, 0.6f * density)),
    )

    val starW = w * 0.34f
    val starH = w * 0.30f
    // This nudges the emblem 0.02w below the seal centre.
    translate(top = w * 0.02f) {
        drawPath(
            path = buildShieldPath(
                Rect(
                    left = center.x - starW / 2,
                    top = center.y - starH / 2,
                    right = center.x + starW / 2,
                    bottom = center.y + starH / 2,
                ),
            ),
            brush = SolidColor(if (earned) Color(0.86f, 0.22f, 0.4f) else Color.White),
        )
    }
}

/**
 * The path traces a heart. It starts at the bottom point, curves up to the left edge at 30% of the
 * height, adds two semicircular lobes of radius w/4, then curves back down to the point.
 */
private fun buildShieldPath(rect: Rect): Path =
    Path().apply {
        val w = rect.right - rect.left
        val h = rect.bottom - rect.top
        val cx = rect.center.x
        val topInset = w * 0.25f

        moveTo(cx, rect.bottom)
        cubicTo(cx - w * 0.10f, rect.bottom - h * 0.15f, rect.left, rect.top + h * 0.62f, rect.left, rect.top + h * 0.30f)
        // Each arc starts exactly where the path already is (the left edge, then the centre), so
        // the joins add no visible line.
        arcTo(Rect(Offset(rect.left + topInset, rect.top + h * 0.30f), topInset), 180f, 180f, false)
        arcTo(Rect(Offset(rect.left + w * 0.75f, rect.top + h * 0.30f), topInset), 180f, 180f, false)
        cubicTo(rect.right, rect.top + h * 0.62f, cx + w * 0.10f, rect.bottom - h * 0.15f, cx, rect.bottom)
        close()
    }

private fun buildRibbonPath(rect: Rect): Path {
    // The notch is a V cut up into the bottom edge, with its apex at the horizontal centre. A
    // 42-unit tall ribbon gets a notch 9.24 units deep.
    val notchDepth = (rect.bottom - rect.top) * 0.22f
    return Path().apply {
        moveTo(rect.left, rect.top)
        lineTo(rect.right, rect.top)
        lineTo(rect.right, rect.bottom)
        val cx = rect.center.x
        lineTo(cx, rect.bottom - notchDepth)
        lineTo(rect.left, rect.bottom)
        close()
    }
}

private fun buildRoundedRectPath(rect: Rect, radius: Float): Path {
    // The radius is capped at half the shorter side. For the month band with w = 90 and h = 100,
    // the requested 18 clamps to 15, half the band's 30 height.
    val safeRadius = min(radius, min((rect.bottom - rect.top) / 2, (rect.right - rect.left) / 2))
    return Path().apply {
        addRoundRect(
            RoundRect(
                rect = rect,
                topLeft = CornerRadius(safeRadius),
                topRight = CornerRadius(safeRadius),
                bottomRight = CornerRadius.Zero,
                bottomLeft = CornerRadius.Zero,
            ),
        )
    }
}

/**
 * The icon is built once, on the first read, and reused after that. It has two filled subpaths on
 * a 24 by 24 viewport: a crown with its centre peak at (12, 4), and a separate bar beneath it.
 */
val CrownIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Crown",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(fill = SolidColor(Color.Black), fillAlpha = 1f, strokeAlpha = 1f, strokeLineMiter = 4.0f) {
            moveTo(3f, 18f)
            lineTo(1.5f, 7.5f)
            lineTo(7f, 11.5f)
            lineTo(12f, 4f)
            lineTo(17f, 11.5f)
            lineTo(22.5f, 7.5f)
            lineTo(21f, 18f)
            close()
            moveTo(3f, 19.5f)
            lineTo(21f, 19.5f)
            lineTo(21f, 21.5f)
            lineTo(3f, 21.5f)
            close()
        }
    }.build()
}

/**
 * Color.copy(alpha = ...) replaces this 0.45 alpha rather than scaling it. The unearned laurel's
 * 0.8, for example, is more opaque than the base.
 */
private val baseColor = Color(0xFF8E8E93).copy(alpha = 0.45f)
