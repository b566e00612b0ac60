/*
 * A serializable two-value enum, forward or back; its constants serialize under their names as
 * written.
 */
package com.garrelia.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class PageTurnerWay { forward, back }
