/*
 * Holds the ids of selected strokes, boxes, shapes and images as four sets, each empty by default.
 */
package com.garrelia.core.markup

data class Selection(val strokes: Set<String> = emptySet(), val boxes: Set<String> = emptySet(),
                     val shapes: Set<String> = emptySet(), val images: Set<String> = emptySet()) {
    /**
     * Needs all four sets empty.
     */
    val isEmpty get() = strokes.isEmpty() && boxes.isEmpty() && shapes.isEmpty() && images.isEmpty()
    /** Total number of selected items. */
    val count get() = strokes.size + boxes.size + shapes.size + images.size
}
