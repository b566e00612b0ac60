/*
 * Tells provider settings whether the app runs on Android or desktop.
 */
package com.garrelia.core.storage

enum class Platform { android, desktop }
