package com.garrelia.core.model

/** A key that keyboard shortcuts are made of; [label] is how it is written in a shortcut. */
enum class ShortcutKey(val label: String) {
    Digit0("0"), Digit1("1"), Digit2("2"), Digit3("3"), Digit4("4"),
    Digit5("5"), Digit6("6"), Digit7("7"), Digit8("8"), Digit9("9"),
    B("B"), F("F"), H("H"), L("L"), N("N"), O("O"), R("R"), T("T"), W("W"),
    Plus("+"), Equals("="), Minus("-"), Comma(","), Slash("/"), BracketLeft("["),
    Left("Left"), Right("Right"), Up("Up"), Down("Down"),
    PageUp("Page Up"), PageDown("Page Down"),
    Space("Space"), Return("Enter"), Escape("Esc"), Tab("Tab"),
    ;

    companion object {
        /** The numbered keys, 1 to 9 in order, so a key's 1-based position is its number. */
        fun all(): List<ShortcutKey> =
            listOf(Digit1, Digit2, Digit3, Digit4, Digit5, Digit6, Digit7, Digit8, Digit9)
    }
}

/** What a shortcut does; [label] is the English text, localized where it is shown. */
enum class ShortcutAction(val label: String) {
    home("Home"),
    library("Library"),
    friends("Friends and Clubs"),
    search("Search"),
    settings("Settings"),
    addBooks("Add Books"),
    checkForBooks("Check for New Books"),
    back("Back"),
    continueReading("Continue Reading"),
    biggerInterface("Bigger Interface"),
    smallerInterface("Smaller Interface"),
    usualInterface("Usual Interface Size"),
    shortcuts("Keyboard Shortcuts"),
    closeBook("Close Book"),
    closeBoth("Close Both Books"),
    nextBook("Next Book"),
    previousBook("Previous Book"),
    nextPage("Next Page"),
    previousPage("Previous Page"),
}

/** Where a shortcut applies: the library screens or an open book. */
enum class ShortcutArea(val label: String) {
    library("Library"),
    reader("Reader"),
}

/**
 * One shortcut: [action] runs when any of [keys] is pressed with exactly these modifiers.
 * [commandKey] is the platform's main modifier (Cmd on a Mac, Ctrl elsewhere); [ctrlKey] is
 * Ctrl itself. [mac] limits the binding to Macs (true) or to other systems (false); null
 * means both.
 */
data class ShortcutBinding(
    val action: ShortcutAction,
    val keys: List<ShortcutKey>,
    val commandKey: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
    val ctrlKey: Boolean = false,
    val mac: Boolean? = null,
)

/** The app's keyboard shortcuts, by area, and how they are matched and written. */
object ShortcutTable {
    private val libraryBindings = listOf(
        ShortcutBinding(ShortcutAction.home, listOf(ShortcutKey.Digit1), commandKey = true),
        ShortcutBinding(ShortcutAction.library, listOf(ShortcutKey.Digit2), commandKey = true),
        ShortcutBinding(ShortcutAction.friends, listOf(ShortcutKey.Digit3), commandKey = true),
        ShortcutBinding(ShortcutAction.search, listOf(ShortcutKey.F), commandKey = true),
        ShortcutBinding(ShortcutAction.settings, listOf(ShortcutKey.Comma), commandKey = true),
        ShortcutBinding(ShortcutAction.addBooks, listOf(ShortcutKey.O), commandKey = true),
        ShortcutBinding(ShortcutAction.checkForBooks, listOf(ShortcutKey.R), commandKey = true),
        ShortcutBinding(ShortcutAction.back, listOf(ShortcutKey.BracketLeft), commandKey = true),
        ShortcutBinding(ShortcutAction.continueReading, listOf(ShortcutKey.L), commandKey = true),
        ShortcutBinding(ShortcutAction.biggerInterface, listOf(ShortcutKey.Plus, ShortcutKey.Equals), commandKey = true),
        ShortcutBinding(ShortcutAction.smallerInterface, listOf(ShortcutKey.Minus), commandKey = true),
        ShortcutBinding(ShortcutAction.usualInterface, listOf(ShortcutKey.Digit0), commandKey = true),
        ShortcutBinding(ShortcutAction.shortcuts, listOf(ShortcutKey.Slash), commandKey = true),
    )

    private val readerBindings = listOf(
        // The menu shows the first binding of an action, so Cmd+W comes before Escape.
        ShortcutBinding(ShortcutAction.closeBook, listOf(ShortcutKey.W), commandKey = true),
        ShortcutBinding(ShortcutAction.closeBook, listOf(ShortcutKey.Escape)),
        // Close All is Option-Cmd-W on a Mac and Ctrl+Shift+W elsewhere.
        ShortcutBinding(ShortcutAction.closeBoth, listOf(ShortcutKey.W), commandKey = true, alt = true, mac = true),
        ShortcutBinding(ShortcutAction.closeBoth, listOf(ShortcutKey.W), commandKey = true, shift = true, mac = false),
        ShortcutBinding(ShortcutAction.nextBook, listOf(ShortcutKey.Tab), ctrlKey = true),
        ShortcutBinding(ShortcutAction.previousBook, listOf(ShortcutKey.Tab), ctrlKey = true, shift = true),
        ShortcutBinding(ShortcutAction.nextPage, listOf(ShortcutKey.Right, ShortcutKey.Down, ShortcutKey.PageDown, ShortcutKey.Space)),
        ShortcutBinding(ShortcutAction.previousPage, listOf(ShortcutKey.Left, ShortcutKey.Up, ShortcutKey.PageUp)),
        ShortcutBinding(ShortcutAction.shortcuts, listOf(ShortcutKey.Slash), commandKey = true),
    )

    /** Keys a shown table of contents keeps for moving through its own list. */
    private val tocKeys = setOf(
        ShortcutKey.Up, ShortcutKey.Down, ShortcutKey.PageUp, ShortcutKey.PageDown,
        ShortcutKey.Space, ShortcutKey.Return,
    )

    private fun isMacHost(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac")

    /** The bindings of [area] that apply on a Mac ([mac]) or elsewhere, in table order. */
    fun bindingsFor(area: ShortcutArea, mac: Boolean = isMacHost()): List<ShortcutBinding> =
        when (area) {
            ShortcutArea.library -> libraryBindings
            ShortcutArea.reader -> readerBindings
        }.filter { it.mac == null || it.mac == mac }

    /**
     * The binding of [area] that [key] with these modifiers presses, or null. [primary] is the
     * main modifier as the platform has it (Cmd on a Mac, Ctrl elsewhere), [ctrl] is Ctrl
     * itself; off a Mac both are Ctrl, so a binding needing either needs Ctrl. While a table of
     * contents is shown ([isTOC]), unmodified keys it moves through its list with match nothing.
     */
    fun find(
        area: ShortcutArea,
        key: ShortcutKey,
        primary: Boolean,
        ctrl: Boolean,
        shift: Boolean,
        alt: Boolean,
        isMac: Boolean,
        isTOC: Boolean,
    ): ShortcutBinding? = bindingsFor(area, isMac).firstOrNull { b ->
        val wantsCtrl = b.ctrlKey || (b.commandKey && !isMac)
        val wantsPrimary = if (isMac) b.commandKey else wantsCtrl
        val unmodified = !b.commandKey && !b.ctrlKey && !b.alt && !b.shift
        key in b.keys && primary == wantsPrimary && ctrl == wantsCtrl && shift == b.shift && alt == b.alt &&
            !(isTOC && unmodified && key in tocKeys)
    }

    /**
     * How [binding] is written: Mac symbols in the order ⌃⌥⇧⌘ on a Mac ("⌥⌘W"), names joined
     * with "+" elsewhere ("Ctrl+Shift+W"); several keys are joined with " / ".
     */
    fun describe(binding: ShortcutBinding, mac: Boolean): String {
        val ctrl = binding.ctrlKey || (binding.commandKey && !mac)
        val prefix = if (mac) {
            buildString {
                if (binding.ctrlKey) append("⌃")
                if (binding.alt) append("⌥")
                if (binding.shift) append("⇧")
                if (binding.commandKey) append("⌘")
            }
        } else {
            buildList {
                if (ctrl) add("Ctrl")
                if (binding.alt) add("Alt")
                if (binding.shift) add("Shift")
            }.joinToString("") { "$it+" }
        }
        return binding.keys.joinToString(" / ") { prefix + it.label }
    }

    /** The written form of [binding], as [describe] gives it. */
    fun labelFor(binding: ShortcutBinding, mac: Boolean): String = describe(binding, mac)
}
