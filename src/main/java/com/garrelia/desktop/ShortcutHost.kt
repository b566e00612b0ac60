package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.desktop.WindowHitTester.Bar
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

/**
 * Title bar state: snapshots and visibility observed by Compose, plus the bar layout built from the
 * measured button and menu ranges, which may be updated from several threads.
 */
class ShortcutHost(
	shown: () -> List<ShortcutMenus.ShownMenu>,
	chosen: (ShortcutMenus.MenuRow) -> Unit,
) {
	val handler = MenuSelection(shown, chosen)

	val metrics = WindowButtonState()

	// Snapshots of metrics state read by Compose while composing.
	var firstSnapshot by mutableStateOf<WindowButtonState.WindowButton?>(null)
		private set
	var secondSnapshot by mutableStateOf<WindowButtonState.WindowButton?>(null)
		private set
	var isVisible by mutableStateOf(false)
	@Volatile var barLayout: Bar? = null
		private set
	private var onChange: (() -> Unit)? = null
	@Volatile var dirty = false
	private val buttonRanges = ConcurrentHashMap<BarButton, IntRange>()
	private val menuRanges = ConcurrentHashMap<Int, IntRange>()
	@Volatile private var height = 0

	fun setOnChange(value: (() -> Unit)?) {
		onChange = value
	}

	fun setHeight(value: Int) {
		height = value
		recomputeLayout()
	}

	fun putButtonRange(button: BarButton, range: IntRange) {
		buttonRanges[button] = range
		recomputeLayout()
	}

	fun putMenuRange(index: Int, range: IntRange) {
		menuRanges[index] = range
		recomputeLayout()
	}

	fun removeMenuRangesFrom(index: Int) {
		menuRanges.keys.filter { it >= index }.forEach { menuRanges.remove(it) }
		recomputeLayout()
	}

	/**
	 * Runs the body on the Swing event dispatch thread: inline if the caller is already there, queued otherwise.
	 */
	private fun onTitleBar(body: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) body() else SwingUtilities.invokeLater {
		body()
	}

	/**
	 * Snapshot the metrics state Compose reads while composing.
	 */
	fun snapshotButtons() {
		// Both fields are read on the calling thread before posting, so the snapshot holds the
		// state at call time, not at the time the queued body runs.
		val hovered = metrics.getHovered()
		val pressed = metrics.getPressed()
		onTitleBar {
			firstSnapshot = hovered
			secondSnapshot = pressed
		}
	}

	/** Re-syncs the menu handler on the event dispatch thread. */
	fun syncMenuState() = onTitleBar { handler.resync() }

	private fun recomputeLayout() {
		// No layout is built until all three caption buttons and a positive height are known;
		// until then barLayout keeps its previous value, null at first.
		val minimize = buttonRanges[BarButton.Minimize] ?: return
		val maximize = buttonRanges[BarButton.Maximize] ?: return
		val close = buttonRanges[BarButton.Close] ?: return
		if (height <= 0) return
		// Menus are ordered by index, not by the order their ranges arrived.
		val layout = Bar(height, buttonRanges[BarButton.Icon], menuRanges.toSortedMap().values.toList(), minimize, maximize, close)
		// Data class equality means repeated identical measurements do not call onChange.
		if (layout != barLayout) {
			barLayout = layout
			onChange?.invoke()
		}
	}

	/** Bar buttons whose measured x ranges feed the bar layout. */
	enum class BarButton { Icon, Minimize, Maximize, Close }
}

/** The title bar's state, under the name the window and the title bar read it by. */
typealias TitleBarModel = ShortcutHost
