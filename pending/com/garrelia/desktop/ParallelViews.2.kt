package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ReaderLayout
import androidx.compose.material3.Text as TextLabel

val LocalParallelState = compositionLocalOf { defaultParallelState() }

private val MenuSpacing: Dp = 0.dp

@Composable
private fun ParallelReader(session: ReaderSession, reader: ReaderLayout, appState: AppState,
                           bookSession: BookSession) {
    val density = LocalDensity.current
    BoxWithConstraints {
        // The value is discarded; the read only ties this block to `revision`, so it recomposes
        // when `revision` is observable state that changes.
        session.revision

        val width = maxWidth
        val height = maxHeight

        // Keyed on the constraints, so the scroll action restarts whenever the available size
        // changes.
        LaunchedEffect(width, height, PageScrollAction(reader, width, height))

        // Restarts when the number of books or the first book's key changes. Changes to a second
        // book's key alone do not restart it.
        LaunchedEffect(session.books.size, session.books.firstOrNull()?.book?.key, BookSelectionLoader(session, appState))

        // Keyed on the session only, so resizing does not restart this effect.
        LaunchedEffect(session, BookCloseHandler(reader, width, height, bookSession, appState, session))

        val horizontal = !reader.isSwapped
        // Split mode needs exactly two books and the reader's two-page flag. Otherwise each book
        // gets the full extent.
        val twoPages = session.books.size == 2 && reader.hasTwoPages
        val extent = if (horizontal) maxWidth else maxHeight
        val gap = if (twoPages) MenuSpacing else 0.dp
        // With `MenuSpacing` at 0.dp, `splitable` equals `extent`.
        val splitable = extent - Dp(gap.value)

        val policy = remember(session, reader, horizontal, gap, twoPages) {
            PagesLayoutPolicy(session, reader, horizontal, gap, twoPages)
        }

        Layout(
            content = {
                session.books.forEachIndexed { idx, st ->
                    key(st.book.key) {
                        val bookKey = st.book.key
                        val lead = idx == 0
                        // With an extent of 1000dp and a zoom of 0.4, the lead page gets 400dp and
                        // the second page 600dp.
                        val dpt = if (twoPages) {
                            val fraction = if (lead) reader.zoom else 1 - reader.zoom
                            splitable * fraction.toFloat()
                        } else {
                            extent
                        }
                        // With no selected page, every book counts as focused.
                        val focused = reader.selectedPage == null || reader.selectedPage == bookKey
                        val w = width
                        val h = height

                        // State and hint are passed only to the book whose id they carry; the
                        // others get null.
                        val entry = CommandEntry(session, bookKey, twoPages,
                            focused,
                            state = reader.state?.takeIf { it.id == bookKey },
                            hint = reader.hint?.takeIf { it.id == bookKey })

                        Box(modifier = Modifier
                            .clipToBounds()
                            .background(MaterialTheme.colorScheme.surface)
                            .pointerInput(bookKey, TapGestureHandler(reader, bookKey)),
                            contentAlignment = if (lead) Alignment.TopStart else Alignment.BottomEnd) {

                            // Unbounded wrap plus `requiredSize` keeps the content at its full
                            // size even when the slot is smaller. It is anchored to the outer edge
                            // (lead top-start, second bottom-end), so the outer `clipToBounds`
                            // trims any overflow on the inner side.
                            Box(modifier = Modifier
                                .wrapContentSize(if (lead) Alignment.TopStart else Alignment.BottomEnd, unbounded = true)
                                .requiredSize(
                                    width = if (horizontal) dpt else w,
                                    height = if (horizontal) h else dpt
                                ), contentAlignment = Alignment.TopStart) {

                                CompositionLocalProvider(LocalParallelState provides entry) {
                                    ParallelReaderContent(st)
                                }
                            }

                            // A 2dp primary-coloured bar marks the inner edge of the focused page
                            // in split mode only.
                            if (twoPages && focused) {
                                val ed = if (horizontal) {
                                    if (lead) Alignment.CenterEnd else Alignment.CenterStart
                                } else {
                                    if (lead) Alignment.BottomCenter else Alignment.TopCenter
                                }
                                Box(modifier = Modifier
                                    .align(ed)
                                    .let {
                                        if (horizontal) it.width(2.dp).fillMaxHeight()
                                        else it.height(2.dp).fillMaxWidth()
                                    }
                                    .background(MaterialTheme.colorScheme.primary))
                            }
                        }
                    }
                }
                if (twoPages) updateSplitHandle(session, horizontal, with(density) { splitable.toPx() })
            },
            measurePolicy = policy
        )

        // Shown for any two books, even when `twoPages` is false.
        if (session.books.size == 2) {
            languagesBar(session, Modifier.align(Alignment.BottomCenter))
        }
        session.progressText?.let {
            TextLabel(Localizer.localize("Opening “%1\$@”", it),
                modifier = Modifier
                    .align(Alignment.TopCenter).padding(top = 64.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}
