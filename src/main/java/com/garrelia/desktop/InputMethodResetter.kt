/*
 * Walks every AWT window and its whole component tree, ending any input method composition in
 * progress and then turning input methods off on each component.
 */
package com.garrelia.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Window

object InputMethodResetter {
    fun resetInputMethods() {
        Window.getWindows().forEach { window ->
            disableInputMethods(window)
        }
    }

    private fun disableInputMethods(component: Component) {
        // Each step is wrapped in runCatching, so one failing component stops neither the other
        // step nor the walk.
        runCatching { component.inputContext?.endComposition() }
        runCatching { component.enableInputMethods(false) }
        if (component is Container) {
            component.components.forEach { child ->
                disableInputMethods(child)
            }
        }
    }
}
