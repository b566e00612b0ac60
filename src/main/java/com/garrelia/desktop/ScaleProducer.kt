/*
 * Computes a page's display scale on Dispatchers.IO and publishes it as produced Compose state,
 * with ScaleComputer converting PagesReaderUi.readScale's result to Float.
 */
package com.garrelia.desktop

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScaleProducer(
    private val pageIndex: Int,
    private val pageSource: PageSource,
) {

    suspend fun produceScale(scope: ProduceStateScope<Float>) {
        // No exception is caught here, so a failure in readScale propagates out of produceScale.
        scope.value = withContext(Dispatchers.IO) {
            ScaleComputer(pageIndex, pageSource).computeScale(this)
        }
    }

    class ScaleComputer(
        private val pageIndex: Int,
        private val pageSource: PageSource,
    ) {

        fun computeScale(scope: CoroutineScope): Float =
            PagesReaderUi.readScale(pageSource, pageIndex).toFloat()
    }
}
