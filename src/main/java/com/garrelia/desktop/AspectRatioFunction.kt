/*
 * Wraps a page source as an index-to-scale function that delegates to PagesReaderUi.readScale.
 */
package com.garrelia.desktop

private class AspectRatioFunction(private val pageSource: PageSource) : (Int) -> Double {
    override fun invoke(index: Int) = aspectAt(index)
    fun aspectAt(index: Int) = PagesReaderUi.readScale(pageSource, index)
}
