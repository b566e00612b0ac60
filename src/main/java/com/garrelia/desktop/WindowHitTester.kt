package com.garrelia.desktop

import kotlin.ranges.coerceAtLeast

/** Windows-style hit-testing of a custom-decorated window. */
object WindowHitTester {
	enum class HitArea { Nowhere, Client, Menu, Caption, SystemMenu, Minimize, Maximize, Close, Left, Right, Top, Bottom, TopLeft, TopRight, BottomLeft, BottomRight, Border }

	/** Integer rectangle (right/bottom exclusive). */
	data class Box(
		val left: Int,
		val top: Int,
		val right: Int,
		val bottom: Int,
	) {
		val width: Int get() = right - left
		val height: Int get() = bottom - top

		fun contains(px: Int, py: Int) = px in left until right && py in top until bottom
	}

	/** Geometry the hit-test needs about the window. */
	data class Frame(
		val window: Box,
		/** Left edge of the content area in screen coordinates. */
		val contentLeft: Int,
		/** Top edge of the content area in screen coordinates. */
		val contentTop: Int,
		/** Height of the top resize band in pixels. */
		val band: Int,
		/** Extra corner grab size in pixels. */
		val corner: Int,
		val maximized: Boolean,
		/** Bar height to assume while the bar layout is not known. */
		val fallbackHeight: Int = band * 4,
	)

	/** Measured layout of the bar buttons. */
	data class Bar(
		/** Bar height. */
		val height: Int,
		/** Icon-button hit range, or null if there is no icon button. */
		val icon: IntRange?,
		/** Menu hit ranges in x coordinates relative to the content's left edge. */
		val menus: List<IntRange>,
		/** Caption button ranges in x coordinates relative to the content's left edge: minimize, maximize/restore, close. */
		val minimize: IntRange,
		val maximize: IntRange,
		val close: IntRange,
	)

	/**
	 * Hit-tests the point (x, y) in screen coordinates. The bar layout may be null (resize edges and
	 * caption drag still work before it is known).
	 */
	fun hitTest(x: Int, y: Int, frame: Frame, bar: Bar?): HitArea {
		val w = frame.window
		if (!w.contains(x, y)) return HitArea.Nowhere
		/**
		 * Border width comes from the content offset and is clamped to zero when the content
		 * starts left of the window.
		 */
		val border = (frame.contentLeft - w.left).coerceAtLeast(0)
		val wx = x - w.left
		val wy = y - w.top
		if (!frame.maximized) {
			val left = wx < border
			val right = wx >= w.width - border
			val bottom = wy >= w.height - border
			// The top band is tested first, so it wins over the left and right edges near the top.
			val topBand = wy < frame.band
			// Grips widen each edge by corner pixels. For example, with band 4 and corner 8, a
			// left-edge point at wy 10 is TopLeft because 10 < 12.
			val topGrip = wy < frame.band + frame.corner
			val bottomGrip = wy >= w.height - border - frame.corner
			val leftGrip = wx < border + frame.corner
			val rightGrip = wx >= w.width - border - frame.corner
			when {
				topBand -> return when {
					leftGrip -> HitArea.TopLeft
					rightGrip -> HitArea.TopRight
					else -> HitArea.Top
				}
				left -> return when {
					topGrip -> HitArea.TopLeft
					bottomGrip -> HitArea.BottomLeft
					else -> HitArea.Left
				}
				right -> return when {
					topGrip -> HitArea.TopRight
					bottomGrip -> HitArea.BottomRight
					else -> HitArea.Right
				}
				bottom -> return when {
					leftGrip -> HitArea.BottomLeft
					rightGrip -> HitArea.BottomRight
					else -> HitArea.Bottom
				}
			}
		} else if (wx < border || wx >= w.width - border || wy >= w.height - border) {
			// A maximized window cannot be resized, so its outer border reports Border instead of
			// an edge.
			return HitArea.Border
		}
		val ax = x - frame.contentLeft
		val ay = y - frame.contentTop
		/**
		 * Points above the content top but below the top band drag the window.
		 */
		if (ay < 0) return HitArea.Caption
		/**
		 * With the default fallback, band 4 gives a 16-pixel caption.
		 */
		if (bar == null) return if (ay < frame.fallbackHeight) HitArea.Caption else HitArea.Client
		if (ay >= bar.height) return HitArea.Client
		/**
		 * Caption buttons are tested before the icon and menus, so overlapping ranges resolve to
		 * Close, then Maximize, then Minimize.
		 */
		return when {
			ax in bar.close -> HitArea.Close
			ax in bar.maximize -> HitArea.Maximize
			ax in bar.minimize -> HitArea.Minimize
			bar.icon != null && ax in bar.icon -> HitArea.SystemMenu
			bar.menus.any { ax in it } -> HitArea.Menu
			else -> HitArea.Caption
		}
	}

	/** WM_NCHITTEST return code for a hit area. */
	fun toHitCode(area: HitArea): Int = when (area) {
		HitArea.Nowhere -> HTNOWHERE
		// Menu maps to HTCLIENT so the window keeps receiving mouse input over the menus.
		HitArea.Client, HitArea.Menu -> HTCLIENT
		HitArea.Caption -> HTCAPTION
		HitArea.SystemMenu -> HTSYSMENU
		HitArea.Minimize -> HTMINBUTTON
		HitArea.Maximize -> HTMAXBUTTON
		HitArea.Close -> HTCLOSE
		HitArea.Left -> HTLEFT
		HitArea.Right -> HTRIGHT
		HitArea.Top -> HTTOP
		HitArea.Bottom -> HTBOTTOM
		HitArea.TopLeft -> HTTOPLEFT
		HitArea.TopRight -> HTTOPRIGHT
		HitArea.BottomLeft -> HTBOTTOMLEFT
		HitArea.BottomRight -> HTBOTTOMRIGHT
		HitArea.Border -> HTBORDER
	}

	/** True for every area except client, menu and nowhere. */
	fun isFrameArea(area: HitArea): Boolean = area != HitArea.Client && area != HitArea.Menu && area != HitArea.Nowhere

	/**
	 * Returns [to] with its top taken from [from]; when [widerThanSibling] is set, the top is moved down by the
	 * left-edge offset between the two boxes, or by [siblingWidth] when that offset is not positive.
	 */
	fun alignBox(
		from: Box,
		to: Box,
		widerThanSibling: Boolean,
		siblingWidth: Int,
	): Box {
		val shift = when {
			!widerThanSibling -> 0
			// For example, from.left 0, from.top 10 and to.left 5 give a top of 15.
			to.left - from.left > 0 -> to.left - from.left
			else -> siblingWidth
		}
		return Box(to.left, from.top + shift, to.right, to.bottom)
	}

	/**
	 * These values must match the Windows WM_NCHITTEST return codes.
	 */
	private const val HTNOWHERE = 0
	private const val HTCLIENT = 1
	private const val HTCAPTION = 2
	private const val HTSYSMENU = 3
	private const val HTMINBUTTON = 8
	private const val HTMAXBUTTON = 9
	private const val HTLEFT = 10
	private const val HTRIGHT = 11
	private const val HTTOP = 12
	private const val HTTOPLEFT = 13
	private const val HTTOPRIGHT = 14
	private const val HTBOTTOM = 15
	private const val HTBOTTOMLEFT = 16
	private const val HTBOTTOMRIGHT = 17
	private const val HTBORDER = 18
	private const val HTCLOSE = 20
}
