package com.garrelia.desktop

/** Reference to the page aspect lookup. */
private class PageAspectReference(private val pages: PageSource) : (Int) -> Double {
    /**
     * Function-object form of aspect for callers wanting an (Int) -> Double.
     */
    override fun invoke(index: Int): Double = PagesReaderUi.readScale(pages, index)
}
