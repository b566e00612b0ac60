/*
 * Five CountrySource constants, ordered chosen first through deviceSettings last.
 */
package com.garrelia.core.home

enum class CountrySource {
    chosen,
    profile,
    account,
    connection,
    deviceSettings,
}
