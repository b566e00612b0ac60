/*
 * Platform names select the guide resource folder.
 */
package com.garrelia.core.home

enum class Platform {
    android, desktop
}
