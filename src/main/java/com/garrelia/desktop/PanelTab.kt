/*
 * Declares a file-private enum of three panel tabs in a fixed order.
 */
package com.garrelia.desktop

private enum class PanelTab { pages, marked, contents }
