/*
 * Three learning-state filter choices, each carrying a display title.
 */
package com.garrelia.desktop

internal enum class LearningFilter(val title: String) {
    ToLearn("To Learn"),
    Learnt("Learnt"),
    All("All"),
}
