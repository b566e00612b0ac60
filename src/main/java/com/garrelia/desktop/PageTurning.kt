package com.garrelia.desktop

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.epub.Book
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings

/**
 * The pages of [controller]'s chapter with their turns drawn: a turn by tap, key or wheel runs as
 * the page-turn style says ([drawPageTurn], from the pictures of the page before and after the
 * turn), and in the Curl style a page is curled by hand from its margin ([TapPagerGestureHandler],
 * drawn by [drawOutlinedPage] over the page it turns to). [page] draws one laid-out page.
 */
@Composable
internal fun TurningPages(
    controller: ReaderController,
    engine: EngineController,
    book: Book,
    frame: PageFrame,
    settings: State<ReadingSettings>,
    background: Color,
    onTurned: () -> Unit,
    page: @Composable (ChapterRef, Int) -> Unit,
) {
    val layout = controller.layout ?: return
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val shown = remember { mutableStateOf(IntSize.Zero) }
    val curl = remember { mutableStateOf<ReaderPageState?>(null) }
    val chapters = remember { mutableStateMapOf<Int, ChapterRef>() }
    chapters.clear()
    chapters[layout.chapter] = layout
    // A curl waits while a turn is drawn.
    val turning = remember { mutableStateOf(PageRenderState(SpreadRef(layout, 0), SpreadRef(layout, 0), false, PageTurnStyle.pageCurl, false, 1.0)) }
    SideEffect { turning.value.isAnimating = engine.spreadState != null }
    val frameNow = rememberUpdatedState(frame)
    val handler = remember(book) {
        TapPagerGestureHandler(
            controller.pager, frameNow, book, settings, turning, curl, chapters, mutableStateOf(emptyList()), shown, density, scope,
        ) { onTurned() }
    }
    val pageLayer = rememberGraphicsLayer()
    val turn = engine.spreadState
    val held = curl.value
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { shown.value = it }
            .pointerInput(handler) { awaitEachGesture { with(handler) { invoke() } } },
    ) {
        Box(
            Modifier.fillMaxSize().drawWithContent {
                // On the page's own colour, so a page drawn over another hides it.
                pageLayer.record {
                    drawRect(background)
                    this@drawWithContent.drawContent()
                }
                // Until the turn is drawn, the page before it stays in sight.
                val before = engine.selectedSpread?.main
                if (turn == null && held == null) if (before != null) drawImage(before) else drawLayer(pageLayer)
            },
        ) { page(layout, controller.page) }
        // Each page drawn is kept as a picture, for the next turn to be drawn from.
        LaunchedEffect(layout, controller.page, frame, background) {
            withFrameNanos { }
            withFrameNanos { }
            controller.renderState = EngineSpread(pageLayer.toImageBitmap(), null, frame.two, false, frame.two)
        }
        if (held != null) {
            val under = rememberGraphicsLayer()
            Box(Modifier.fillMaxSize().drawWithContent {
                under.record {
                    drawRect(background)
                    this@drawWithContent.drawContent()
                }
            }) {
                page(held.endHandle.pages, held.endHandle.page)
            }
            Canvas(Modifier.fillMaxSize()) { drawOutlinedPage(held.reader, held.selection, pageLayer, under, background) }
        }
        if (turn != null) {
            val forward = rememberGraphicsLayer()
            val reverse = rememberGraphicsLayer()
            val blend = rememberGraphicsLayer()
            LaunchedEffect(turn) {
                turn.pageImage = (if (turn.isReversed || turn.isInteractive) turn.first else turn.second).main?.toSkiaImage()
                turn.nextImage = turn.second.main?.toSkiaImage()
                turn.offsetAnimation.animateTo(1f, tween(turn.animationDuration.toInt()))
                engine.releaseSpread(turn)
            }
            Canvas(Modifier.fillMaxSize()) {
                forward.record { turn.first.main?.let { drawImage(it) } }
                reverse.record { turn.second.main?.let { drawImage(it) } }
                drawPageTurn(turn, forward, reverse, blend, background)
            }
        }
    }
}
