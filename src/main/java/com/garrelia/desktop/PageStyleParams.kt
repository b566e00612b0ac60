/*
 * Pairs an import plan with a callback receiving picture answers keyed by Int.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ImportPlan
import com.garrelia.core.export.PictureAnswer

class PageStyleParams(
    val store: ImportPlan,
    val onChange: (Map<Int, PictureAnswer>) -> Unit
)
