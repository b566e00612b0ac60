/*
 * Draws a custom window title bar in Compose: a window-menu icon, a row of menu headings with
 * drop-down panels, a centred title, and minimize, maximize and close buttons. The icon, each menu
 * heading and each caption button report their horizontal window bounds in pixels to the shared
 * TitleBarModel, and the bar reports its height. Menu state lives in bar.handler. A heading press
 * toggles that heading's menu. A press anywhere else on the bar, or in a windowDragArea, passes
 * the open index to toggleMenu. A caption button is highlighted by its own pointer state or by the
 * model's firstSnapshot and secondSnapshot values.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garrelia.core.localization.Localizer.localize as translate
import com.garrelia.desktop.ShortcutMenus.ShownMenu
import com.garrelia.desktop.ShortcutHost.BarButton
import com.garrelia.desktop.WindowButtonState.WindowButton
import kotlin.math.roundToInt

/**
 * The window's title bar: the icon, the menus, the centred title and the
 * minimize, maximize and close buttons.
 *
 * @param bar the shared title-bar model.
 * @param title the text centred in the bar.
 * @param dark chrome drawn for the dark colour scheme.
 * @param active whether the window is active; picks the text and button colours.
 * @param maximized whether the window is maximized; picks the maximize or
 *   restore glyph.
 * @param icon shown left of the menus, if any.
 * @param actions the window callbacks.
 * @param modifier applied to the bar.
 */
@Composable
fun WindowTitleBar(
    bar: TitleBarModel,
    title: String,
    dark: Boolean,
    active: Boolean,
    maximized: Boolean,
    icon: Painter?,
    actions: TitleBarCallbacks,
    modifier: Modifier = Modifier,
) {
    val handler = bar.handler
    val fileMenu = handler.menuList
    // Runs on every composition with the current menu count, before MenuBar reports ranges for
    // indexes 0 until that count through putMenuRange.
    bar.removeMenuRangesFrom(fileMenu.size)

    // Keyed on bar, so dirty is set true while this composable shows that model. When the key
    // changes or the bar leaves composition, onDispose clears the flag on the model it captured.
    DisposableEffect(bar) {
        bar.dirty = true
        onDispose { bar.dirty = false }
    }
    // The same colour serves the title text and, through MenuTitle, the menu headings.
    val glyphColor = TitleBarColors.glyphColor(dark, active)

    // onGloballyPositioned hands setHeight the measured height in pixels after each placement. The
    // tap detector restarts whenever the actions object changes.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(TitleBarMetrics.barHeight)
            .background(TitleBarColors.baseBackground(dark))
            .onGloballyPositioned { bar.setHeight(it.size.height) }
            .pointerInput(actions) {
                // Double tap runs maximizeOrRestore, the same action as the maximize button. Any press on the
                // bar toggles the open menu, if one is open.
                detectTapGestures(
                    onDoubleTap = { actions.maximizeOrRestore() },
                    onPress = { handler.selectedIndex?.let { open -> handler.toggleMenu(open) } },
                )
            },
    ) {
        // The four slots must stay in this order, because the measure policy destructures its
        // measurable lists in the order the contents are listed.
        TitleBarLayout(
            icon = { WindowIcon(bar, actions, icon) },
            menus = { MenuBar(fileMenu, bar, dark, active) },
            title = { WindowTitleText(glyphColor, title) },
            buttons = { CaptionButtons(bar, dark, maximized, active, actions) },
        )
    }
}

/**
 * The title bar content: the icon at the left, the menus beside it, the
 * caption buttons on the right edge, and the title centred between them.
 */
@Composable
private fun TitleBarLayout(
    icon: @Composable () -> Unit,
    menus: @Composable () -> Unit,
    title: @Composable () -> Unit,
    buttons: @Composable () -> Unit,
) {
    // Remembered without keys: the policy reads only its arguments and the metrics, so one
    // instance stays valid across recompositions.
    val measurePolicy = remember {
        MultiContentMeasurePolicy { (iconSlot, menuSlot, titleSlot, buttonSlot), constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // Zero minimums let each child take its own size, while the maximum stays the full
            // bar. The icon, menus and buttons are measured first, so the title can be given only
            // what is left.
            val iconPlaceables = iconSlot.map { it.measure(loose) }
            val menuPlaceables = menuSlot.map { it.measure(loose) }
            val buttonPlaceables = buttonSlot.map { it.measure(loose) }
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            // The title gets the space between the menus and the caption buttons.
            val start = iconPlaceables.sumOf { it.width } + menuPlaceables.sumOf { it.width }
            // end is the x where the buttons start. For example, a bar 800 px wide with a 40 px
            // icon, 200 px of menus and 138 px of buttons gives start 240 and end 662, so the
            // title may be at most 422 px wide.
            val end = width - buttonPlaceables.sumOf { it.width }
            val titlePlaceables = titleSlot.map {
                // In a window too narrow for menus and buttons, end - start turns negative, and
                // this floor keeps the title's maximum width at 0 instead.
                it.measure(loose.copy(maxWidth = (end - start).coerceAtLeast(0)))
            }
            layout(width, height) {
                // A running x: the icon and then each heading are placed side by side from the
                // left edge, each centred vertically.
                var x = 0
                (iconPlaceables + menuPlaceables).forEach {
                    it.placeRelative(x, (height - it.height) / 2)
                    x += it.width
                }
                titlePlaceables.forEach {
                    // Centred on the bar, but kept clear of the menus and the buttons.
                    val centred = (width - it.width) / 2
                    // With the numbers above, a 300 px title centres at 250, which already lies in
                    // 240..362. A 420 px title would centre at 190 and is pushed to 240. maxOf
                    // keeps the range non-empty when the title cannot fit, since coerceIn throws
                    // if its minimum exceeds its maximum.
                    it.placeRelative(
                        centred.coerceIn(start, maxOf(start, end - it.width)),
                        (height - it.height) / 2,
                    )
                }
                // The buttons start at end, so they sit flush against the right edge. They are
                // placed at y 0 because each button is as tall as the bar.
                x = end
                buttonPlaceables.forEach {
                    it.placeRelative(x, 0)
                    x += it.width
                }
            }
        }
    }
    Layout(
        contents = listOf(icon, menus, title, buttons),
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        measurePolicy = measurePolicy,
    )
}

// --- Menu title ----------------------------------------------------------------

@Composable
private fun MenuTitle(
    bar: TitleBarModel,
    index: Int,
    menu: ShownMenu,
    dark: Boolean,
    active: Boolean,
) {
    // A heading is open when the handler's selectedIndex equals its position in the menu list.
    // That is the same index passed to putMenuRange and toggleMenu.
    val handler = bar.handler
    val open = handler.selectedIndex == index
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = RoundedCornerShape(4.dp)
    val disabled = TitleBarColors.glyphColor(dark, active)
    val title = translate(menu.title)

    // The open state takes precedence over hover, so an open heading keeps the pressed overlay
    // while the pointer is over it.
    val background = when {
        open -> TitleBarColors.pressedOverlay(dark)
        hovered -> TitleBarColors.hoverOverlay(dark)
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .padding(horizontal = 1.dp)
            .height(TitleBarMetrics.menuTitleHeight)
            .background(background, shape)
            .onGloballyPositioned {
                // Window bounds are rounded to whole pixels and stored as a half-open range. For
                // example, left 40.4 and right 92.6 give 40 until 93, which covers pixels 40
                // through 92.
                val bounds = it.boundsInWindow()
                bar.putMenuRange(index, bounds.left.roundToInt() until bounds.right.roundToInt())
            }
            .hoverable(interaction)
            // Pressing the title toggles its menu.
            .pointerInput(index) {
                // The loop lasts as long as the pointer input, which restarts when index changes.
                // Only Press events act, so moves and releases over the heading are ignored.
                awaitPointerEventScope {
                    while (true) {
                        // The press is consumed here, so the bar's own press handler does not
                        // toggle the menu a second time.
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) {
                            event.changes.forEach { it.consume() }
                            handler.toggleMenu(index)
                        }
                    }
                }
            }
            .clearAndSetSemantics {
                contentDescription = title
                role = Role.Button
                selected = open
                onClick {
                    handler.toggleMenu(index)
                    true
                }
            }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = title,
            style = TextStyle(color = disabled, fontSize = 13.sp),
            maxLines = 1,
        )
        // The popup is composed inside the heading's Box, so the heading is its anchor, and it
        // exists only while this heading is open.
        if (open) {
            MenuPanelPopup(bar, menu, dark)
        }
    }
}

/** The panel hanging from the open menu heading. */
@Composable
private fun MenuPanelPopup(
    bar: TitleBarModel,
    menu: ShownMenu,
    dark: Boolean,
) {
    // With the metrics below, y is 24 + (32 - 24) / 2 + 2 = 30 dp from the heading's top. The
    // heading is centred 4 dp below the bar's top, so the panel starts 34 dp down, 2 dp under the
    // 32 dp bar.
    val density = LocalDensity.current
    // Just below the lower edge of the bar.
    val y = with(density) {
        (TitleBarMetrics.menuTitleHeight +
            (TitleBarMetrics.barHeight - TitleBarMetrics.menuTitleHeight) / 2 + 2.dp).roundToPx()
    }
    // Moves the popup 16 dp left of the heading's left edge.
    val x = with(density) { (-16).dp.roundToPx() }
    // The popup takes no focus and ignores both back presses and outside clicks. It therefore
    // stays until a toggleMenu call changes selectedIndex, for example from a bar or drag-area
    // press.
    Popup(
        offset = IntOffset(x, y),
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        MenuPanel(bar, menu, dark)
    }
}

/** The panel listing the rows of a menu. */
@Composable
private fun MenuPanel(
    bar: TitleBarModel,
    menu: ShownMenu,
    dark: Boolean,
) {
    val handler = bar.handler
    val shape = RoundedCornerShape(8.dp)
    // The outer padding leaves room for the shadow. IntrinsicSize.Max gives every row the width of
    // the widest row, and that width is never less than 220 dp.
    Column(
        modifier = Modifier
            .padding(start = 6.dp, end = 12.dp, bottom = 14.dp)
            .shadow(8.dp, shape)
            .background(TitleBarColors.raisedBackground(dark), shape)
            .border(1.dp, TitleBarColors.dividerColor(dark), shape)
            .padding(vertical = 4.dp)
            .width(IntrinsicSize.Max)
            .widthIn(min = 220.dp),
    ) {
        // Separators (null entries) take up an index too, so focusIndex and activateItem use
        // positions that count separators.
        menu.rows.forEachIndexed { row, entry ->
            if (entry == null) {
                // A 1 dp divider line with 3 dp of space above and below.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .height(1.dp)
                        .background(TitleBarColors.disabledBackground(dark)),
                )
            } else {
                // The highlight follows handler.focusIndex rather than local hover, so it moves
                // wherever the handler moves focus.
                val hovered = handler.focusIndex == row
                val label = translate(entry.title)
                val entryBackground =
                    if (hovered) TitleBarColors.hoverOverlay(dark) else Color.Transparent
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp)
                        .height(32.dp)
                        .background(entryBackground, RoundedCornerShape(4.dp))
                        .pointerInput(row) {
                            // Fires on every Release delivered to this row, not on the press. The
                            // row's index, including any separators before it, goes to
                            // activateItem.
                            awaitPointerEventScope {
                                while (true) {
                                    if (awaitPointerEvent().type == PointerEventType.Release) {
                                        handler.activateItem(row)
                                    }
                                }
                            }
                        }
                        .clearAndSetSemantics {
                            // The key text is appended to the spoken name only when there is some.
                            // For example, a label "Open" with keys "Ctrl+O" reads "Open, Ctrl+O".
                            contentDescription =
                                if (entry.keys.isEmpty()) label else "$label, ${entry.keys}"
                            role = Role.Button
                            selected = hovered
                            // Disabled rows are marked as disabled for accessibility, but they
                            // keep the same onClick.
                            if (!entry.enabled) {
                                disabled()
                            }
                            onClick {
                                handler.activateItem(row)
                                true
                            }
                        }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val labelColor =
                        if (entry.enabled) TitleBarColors.glyphColor(dark, true) else TitleBarColors.inactiveGlyph(dark)
                    BasicText(
                        text = label,
                        style = TextStyle(color = labelColor, fontSize = 14.sp),
                        maxLines = 1,
                    )
                    // The weighted spacer pushes the key text to the row's right edge and keeps at
                    // least 28 dp between it and the label.
                    Spacer(Modifier.weight(1f).widthIn(min = 28.dp))
                    // The key binding the entry answers to.
                    BasicText(
                        text = entry.keys,
                        style = TextStyle(
                            color = TitleBarColors.inactiveGlyph(dark),
                            fontSize = 12.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// --- Caption buttons ------------------------------------------------------------

/** One caption button, coloured by its hover and press state. */
@Composable
private fun CaptionButton(
    bar: TitleBarModel,
    button: WindowButton,
    maximized: Boolean,
    dark: Boolean,
    active: Boolean,
    act: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    var pressed by remember { mutableStateOf(false) }
    // A button counts as hovered or pressed if either its own pointer state or the model's
    // snapshot value names it. Either source alone is enough to switch the look.
    val hover = bar.firstSnapshot == button || hovered
    val press = bar.secondSnapshot == button || pressed

    // lookFor returns the background and glyph colours for this combination of button, hover,
    // press, scheme and activity.
    val look = TitleBarColors.lookFor(button, hover, press, dark, active)
    // The accessible name of the middle button follows maximized, matching the glyph drawn below.
    val name = when (button) {
        WindowButton.Minimize -> translate("Minimize")
        WindowButton.Maximize ->
            if (maximized) translate("Restore Down") else translate("Maximize")
        WindowButton.Close -> translate("Close")
    }
    // The zone reported to the bar together with the button's bounds.
    val zone = when (button) {
        WindowButton.Minimize -> BarButton.Minimize
        WindowButton.Maximize -> BarButton.Maximize
        WindowButton.Close -> BarButton.Close
    }
    // Each button is buttonWidth by barHeight, so 46 by 32 dp. Its bounds are reported to the
    // model under the zone chosen above.
    Box(
        modifier = Modifier
            .size(TitleBarMetrics.buttonWidth, TitleBarMetrics.barHeight)
            .background(look.background)
            .let { trackBounds(it, bar, zone) }
            .hoverable(interaction)
            .pointerInput(act) {
                // pressed stays true from the press until tryAwaitRelease returns on release or
                // cancellation. act runs only through onTap, on a completed tap.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { act() },
                )
            }
            .clearAndSetSemantics {
                contentDescription = name
                role = Role.Button
                onClick {
                    act()
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The canvas is square, so drawCaptionGlyph uses its width for both axes.
        Canvas(modifier = Modifier.size(TitleBarMetrics.glyphSize)) {
            drawCaptionGlyph(this, button, maximized, look.glyph)
        }
    }
}

/** The minimise, maximise and close buttons of the window. */
@Composable
private fun CaptionButtons(
    bar: TitleBarModel,
    dark: Boolean,
    maximized: Boolean,
    active: Boolean,
    actions: TitleBarCallbacks,
) {
    // From left to right the order is minimize, maximize, close, so the close button ends at the
    // window's right edge.
    Row(verticalAlignment = Alignment.Top) {
        CaptionButton(bar, WindowButton.Minimize, maximized, dark, active) {
            actions.minimize()
        }
        CaptionButton(bar, WindowButton.Maximize, maximized, dark, active) {
            // maximizeOrRestore is the same callback the bar runs on a double tap.
            actions.maximizeOrRestore()
        }
        CaptionButton(bar, WindowButton.Close, maximized, dark, active) {
            actions.close()
        }
    }
}

// --- Icon and title -------------------------------------------------------------

@Composable
private fun WindowIcon(
    bar: TitleBarModel,
    actions: TitleBarCallbacks,
    icon: Painter?,
) {
    // The whole 40 dp slot is reported as BarButton.Icon and responds to taps, even when no icon
    // is drawn.
    Box(
        modifier = Modifier
            .width(TitleBarMetrics.iconSlotWidth)
            .fillMaxHeight()
            .let { trackBounds(it, bar, BarButton.Icon) }
            // A click on the icon opens the window menu.
            .pointerInput(actions) { detectTapGestures(onTap = { actions.openWindowMenu() }) }
            .clearAndSetSemantics {
                contentDescription = translate("Window Menu")
                role = Role.Button
                onClick {
                    actions.openWindowMenu()
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // With a null painter the slot stays empty but still takes up its width in the layout.
        if (icon != null) {
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(TitleBarMetrics.iconSize),
            )
        }
    }
}

/** The centred title text. */
@Composable
private fun WindowTitleText(
    color: Color,
    text: String,
) {
    // The title's maximum width comes from TitleBarLayout, so a long title is cut with an ellipsis
    // instead of running under the buttons.
    BasicText(
        text = text,
        style = TextStyle(color = color, fontSize = 12.sp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/** All menus of the window. */
@Composable
private fun MenuBar(
    menus: List<ShownMenu>,
    bar: TitleBarModel,
    dark: Boolean,
    active: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The index is the menu's position in the list, and each heading uses it for its bounds,
        // its open state and toggleMenu.
        menus.forEachIndexed { index, menu ->
            MenuTitle(bar, index, menu, dark, active)
        }
    }
}

// --- Helper ------------------------------------------------------------------

/** Reports the horizontal window bounds of the modified element to [bar] as [button]. */
private fun trackBounds(
    modifier: Modifier,
    bar: TitleBarModel,
    button: BarButton,
): Modifier =
    modifier.onGloballyPositioned {
        // Runs after every placement, so the model's range follows resizes and moves of the
        // element.
        val bounds = it.boundsInWindow()
        bar.putButtonRange(button, bounds.left.roundToInt() until bounds.right.roundToInt())
    }

/** Draws the glyph of a caption button in the given colour. */
private fun drawCaptionGlyph(
    scope: DrawScope,
    button: WindowButton,
    maximized: Boolean,
    color: Color,
) {
    // The width is rounded to whole pixels, so the glyph coordinates below land on pixel edges.
    val width = scope.size.width.roundToInt().toFloat()
    // One dp in pixels, rounded and never less than 1. At density 1.5 this gives 2 px, and at
    // density 1 it gives 1 px.
    val thickness = with(scope) { 1.dp.toPx() }.roundToInt().coerceAtLeast(1)
    // Half the stroke width. Offsetting edges by it keeps a stroke inside the canvas, since a
    // stroke straddles its path.
    val inset = thickness / 2f
    val stroke = Stroke(width = thickness.toFloat())
    when (button) {
        WindowButton.Minimize -> {
            // At 1 px thickness with width 15, (15 / 2).roundToInt() is 8 and y is 7.5, so the
            // line exactly fills pixel row 7.
            val y = (width / 2f).roundToInt() - inset
            scope.drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(width, y),
                strokeWidth = thickness.toFloat(),
            )
        }
        WindowButton.Maximize -> {
            if (!maximized) {
                scope.drawRoundRect(
                    color = color,
                    topLeft = Offset(inset, inset),
                    size = Size(width - thickness, width - thickness),
                    cornerRadius = CornerRadius(with(scope) { 1.dp.toPx() }),
                    style = stroke,
                )
            } else {
                // One square for the window, a second offset behind it: the
                // "restore" glyph.
                val offset = with(scope) { 2.dp.toPx() }.roundToInt().toFloat()
                // The front square is shifted down by offset and shrunk by it. At width 10,
                // density 1 and offset 2, it spans x 0.5 to 7.5 and y 2.5 to 9.5.
                scope.drawRoundRect(
                    color = color,
                    topLeft = Offset(inset, offset + inset),
                    size = Size(width - offset - thickness, width - offset - thickness),
                    cornerRadius = CornerRadius(with(scope) { 1.dp.toPx() }),
                    style = stroke,
                )
                // Draws only the visible top and right edges of the rear square. With the same
                // numbers the path runs (2.5,2), (2.5,0.5), (9.5,0.5), (9.5,7.5), (8,7.5), ending
                // against the front square's right stroke.
                val path = Path().apply {
                    moveTo(offset + inset, offset)
                    lineTo(offset + inset, inset)
                    lineTo(width - inset, inset)
                    lineTo(width - inset, width - offset - inset)
                    lineTo(width - offset, width - offset - inset)
                }
                scope.drawPath(path, color, style = stroke)
            }
        }
        WindowButton.Close -> {
            // Two corner-to-corner diagonals form the cross.
            scope.drawLine(color, Offset(0f, 0f), Offset(width, width), thickness.toFloat())
            scope.drawLine(color, Offset(width, 0f), Offset(0f, width), thickness.toFloat())
        }
    }
}

/** Closes the open title-bar menu when the modified area is pressed. */
fun windowDragArea(
    modifier: Modifier,
    bar: TitleBarModel,
): Modifier =
    modifier.pointerInput(bar) {
        // Presses are read but not consumed, so other handlers on the same area still receive
        // them. Each press passes the open menu's index, if any, to toggleMenu.
        awaitPointerEventScope {
            while (true) {
                if (awaitPointerEvent().type == PointerEventType.Press) {
                    bar.handler.selectedIndex?.let { open -> bar.handler.toggleMenu(open) }
                }
            }
        }
    }

/** The sizes of the window's own title bar, as Windows 11 draws its caption. */
private object TitleBarMetrics {
    /**
     * The bar height is also the caption buttons' height and a term in the popup's vertical
     * offset.
     */
    val barHeight = 32.dp
    val menuTitleHeight = 24.dp
    val buttonWidth = 46.dp
    val glyphSize = 10.dp
    val iconSlotWidth = 40.dp
    val iconSize = 16.dp
}
