/*
 * Shows an enlarged, writable view of one part of a markup page beside a column of buttons that
 * move, zoom or close that view. Pointer positions on the canvas are divided by the screen density
 * and passed through `layout.mapPoint` to get page coordinates. Gestures there either build a live
 * ink stroke in `writing`, which is inserted into the zoom editor on release, or grow an erase
 * path on the page where the gesture began. Drawing reads `frameTick` and `markup.revision`, so
 * bumping either one redraws the canvas. The layout gets its size from `onSizeChanged` before any
 * gesture maps points through it.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardReturn
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.InkPoint
import com.garrelia.core.markup.InkStroke
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.markup.PageLayout
import com.garrelia.core.markup.PointerKind
import com.garrelia.core.markup.StrokeMark
import com.garrelia.core.markup.Tool

// Strip below the page with an enlarged, writable view of the zoom layout and a side bar of
// navigation buttons.
@Composable
fun ZoomWindowStrip(
    markup: DesktopMarkupEditor,
    picture: ImageBitmap?,
    look: ReaderStyle,
    onSized: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture block is keyed only on `markup`, so it keeps the `layout` and `zoom` read when
    // it last started and does not pick up later reads.
    val layout = markup.zoomLayout
    val zoom = markup.zoomEditor
    val measurer = rememberTextMeasurer()
    // The ink stroke being drawn, in page coordinates. It is null when no ink gesture is running,
    // and it is drawn above the saved markup until release.
    var writing by remember { mutableStateOf<InkStroke?>(null) }
    // Bumped on every pointer event so the canvas redraws.
    var frameTick by remember { mutableIntStateOf(0) }
    // Whether [onSized] has fired for the first nonzero measurement.
    var sized by remember { mutableStateOf(false) }
    // Pixels per dp. Every canvas position is divided by this, so the layout works in dp.
    val density = LocalDensity.current.density

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        HorizontalDivider()
        // The row takes the strip's remaining height after the divider. The canvas gets the row's
        // width minus the 52 dp side bar.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // On each resize the layout gets the canvas size in dp. 52 is added to the width,
            // which is the side bar's width in dp, so the width it receives spans both the canvas
            // and the bar.
            Canvas(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("zoomWindow.writing")
                    .onSizeChanged { size ->
                        layout.setDragInput(
                            size.width.toDouble() / density + 52.0,
                            size.height.toDouble() / density,
                            1.3157894736842106,
                        )
                        // `onSized` fires once, on the first measurement with a positive width.
                        // Zero-width passes are skipped. Later resizes still update the layout but
                        // do not call it again.
                        if (!sized) {
                            if (size.width > 0) {
                                sized = true
                                onSized()
                            }
                        }
                    }
                    .pointerInput(markup) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // Stylus and eraser-tip input both count as pen, and touch counts as
                            // finger. Mouse and every other type count as mouse.
                            val kind = when (down.type) {
                                PointerType.Stylus, PointerType.Eraser -> PointerKind.pen
                                PointerType.Touch -> PointerKind.finger
                                else -> PointerKind.mouse
                            }
                            // Ignore pointer kinds the editor doesn't accept for input.
                            if (!markup.zoomHistory.acceptsInput(kind)) return@awaitEachGesture
                            // Moves the editor to the page the layout shows before reading the
                            // tool, so strokes and erasing act on that page.
                            zoom.goToPage(layout.pageIndex)
                            val tool = zoom.tool.tool
                            val stroke = if (tool.isInkTool) zoom.tool.strokeTemplate() else null
                            // The eraser branch below is tested first, so the eraser erases even
                            // when a stroke template exists.
                            val erasing = tool === Tool.eraser
                            // Eraser link path: the page it started on and its last point.
                            var linkPage: MarkupPage? = null
                            var linkLast: InkVector? = null
                            // The erase path starts as the single down point on the current page.
                            // `linkPage` pins that page for every later `beginErase` and for
                            // `endErase`.
                            if (erasing) {
                                linkPage = zoom.currentPageState
                                val point = inkVectorFor(layout, density, down.position.x, down.position.y)
                                linkLast = point
                                zoom.beginErase(listOf(point), zoom.currentPageState)
                            } else if (stroke != null) {
                                // The stroke starts with one point at the down position. Its time
                                // is 0 because it is measured from `down`.
                                writing = stroke.copy(points = listOf(
                                    inkPointFor(
                                        layout, density, down, kind, down.position.x, down.position.y,
                                        down.pressure, down.uptimeMillis,
                                    ),
                                ))
                            } else {
                                // No gesture happens for other tools. A status message is shown,
                                // and the revision is bumped so it appears. The down event is left
                                // unconsumed.
                                zoom.setStatusMessage(Localizer.localize("The zoom window writes and erases"))
                                markup.revision++
                                return@awaitEachGesture
                            }
                            // Consuming the down keeps other handlers from acting on it. The tick
                            // draws the first point.
                            down.consume()
                            frameTick++
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                change.consume()
                                // On release the erase is closed on its start page. A live stroke
                                // is finished by the tool, inserted, and the layout may advance
                                // based on the release x in dp.
                                if (!change.pressed) {
                                    if (erasing) {
                                        zoom.endErase(linkPage!!)
                                    }
                                    val live = writing
                                    if (live != null) {
                                        writing = null
                                        zoom.insertStroke(zoom.tool.finishStroke(live))
                                        layout.advanceIfPast(
                                            change.position.x.toDouble() / density,
                                        )
                                    }
                                    markup.revision++
                                    break
                                }
                                // Each move resends the whole new segment: the previous last
                                // point, the historical samples, then the current point. For
                                // example, last point A, samples B and C, and current D send [A,
                                // B, C, D]. The next event then starts from D.
                                if (erasing) {
                                    val grown = listOf(linkLast!!) + change.historical.map {
                                        inkVectorFor(layout, density, it.position.x, it.position.y)
                                    } + inkVectorFor(layout, density, change.position.x, change.position.y)
                                    zoom.beginErase(grown, linkPage!!)
                                    linkLast = grown.last()
                                    markup.revision++
                                } else {
                                    writing?.let { live ->
                                        val grown = change.historical.map {
                                            inkPointFor(
                                                layout, density, down, kind, it.position.x, it.position.y,
                                                change.pressure, it.uptimeMillis,
                                            )
                                        }
                                        writing = live.copy(points = live.points + grown + inkPointFor(
                                            layout, density, down, kind, change.position.x, change.position.y,
                                            change.pressure, change.uptimeMillis,
                                        ))
                                    }
                                }
                                frameTick++
                            }
                            // Every exit from the gesture clears the live stroke and forces a
                            // redraw.
                            writing = null
                            frameTick++
                        }
                    },
            ) {
                // Reading these values inside the draw block makes the canvas redraw whenever
                // either one changes.
                frameTick
                markup.revision
                val page = zoom.page(layout.pageIndex)
                val viewport = layout.viewport
                // Canvas pixels per page unit, which equals `size.width / viewport.width`. For
                // example, a viewport 250 units wide on a 1000 px canvas gives 4.
                val zoomScale = 1f / (viewport.width / size.width).toFloat()
                clipRect {
                    drawRect(Color.White)
                    // Shifts the page so the viewport's corner sits at the canvas origin. For
                    // example, `minX` 100 at scale 4 gives `tx` = -400.
                    val tx = -viewport.minX.toFloat() * zoomScale
                    val ty = -viewport.minY.toFloat() * zoomScale
                    translate(tx, ty) {
                        if (picture != null) {
                            // The whole bitmap is stretched from the page origin over 1000 by
                            // `page.pdfCoordinateScale` page units, times the zoom scale.
                            drawImage(
                                image = picture,
                                srcOffset = IntOffset.Zero,
                                srcSize = IntSize(picture.width, picture.height),
                                dstOffset = IntOffset.Zero,
                                dstSize = IntSize(
                                    (1000 * zoomScale).toInt(),
                                    (page.pdfCoordinateScale * zoomScale).toInt(),
                                ),
                            )
                        }
                        // Saved markup is drawn first, and the live stroke is drawn over it.
                        MarkupRenderer.drawMarkup(this, page, zoomScale, measurer, look, false)
                        writing?.let {
                            // The live stroke is drawn under a fixed id.
                            MarkupRenderer.drawAnnotation(
                                this,
                                StrokeMark(it.copy(id = "zoom-live").toJson()),
                                zoomScale,
                            )
                        }
                    }
                }
                // Dashed guide line at 82% of the width.
                drawLine(
                    color = Color(0xFF007AFF).copy(alpha = 0.35f),
                    start = Offset(size.width * 0.82f, 6 * density),
                    end = Offset(size.width * 0.82f, size.height - 6 * density),
                    strokeWidth = density,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4 * density, 4 * density)),
                )
            }
            // Navigation side bar.
            Column(
                Modifier.width(52.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each entry pairs an icon with a label, which also serves as its content
                // description, and a click action. Every action except Close acts on the layout.
                // Close hides the window through the editor flag.
                val actions = listOf(
                    Triple(Icons.Outlined.ChevronLeft, Localizer.localize("Move Left")) { layout.previousPage() },
                    Triple(Icons.Outlined.ChevronRight, Localizer.localize("Move Right")) { layout.next() },
                    Triple(Icons.AutoMirrored.Outlined.KeyboardReturn, Localizer.localize("New Line")) { layout.scrollDown() },
                    Triple(Icons.Outlined.ZoomIn, Localizer.localize("Zoom In")) { layout.zoomIn() },
                    Triple(Icons.Outlined.ZoomOut, Localizer.localize("Zoom Out")) { layout.zoomOut() },
                    Triple(Icons.Outlined.Close, Localizer.localize("Close Zoom Window")) { markup.showMarkupZoomWindow = false },
                )
                // Each button is 32 dp high, and the buttons are spaced evenly down the bar.
                actions.forEach { (icon, label, onClick) ->
                    IconButton(onClick = onClick, modifier = Modifier.height(32.dp)) {
                        Icon(
                            imageVector = icon,
                            contentDescription = label,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}

/** Maps a canvas position in pixels to page coordinates. */
private fun inkVectorFor(layout: PageLayout, density: Float, x: Float, y: Float): InkVector =
    layout.mapPoint(x.toDouble() / density, y.toDouble() / density)

/**
 * Builds one ink point in page coordinates. `t` is the number of seconds since the gesture's down
 * event: an uptime of 1250 with a down at 1000 gives 0.25. Force is set only for pen input, at
 * twice the pressure, so a pressure of 0.4 gives 0.8. It is null for finger and mouse input.
 */
private fun inkPointFor(
    layout: PageLayout,
    density: Float,
    down: PointerInputChange,
    kind: PointerKind,
    x: Float,
    y: Float,
    pressure: Float,
    uptimeMillis: Long,
): InkPoint {
    val position = inkVectorFor(layout, density, x, y)
    return InkPoint(
        x = position.x,
        y = position.y,
        t = (uptimeMillis - down.uptimeMillis) / 1000.0,
        force = if (kind == PointerKind.pen) pressure * 2.0 else null,
    )
}
