package com.garrelia.core.media

import kotlinx.serialization.Serializable

/** A reading position: a chapter and an offset within its text. */
@Serializable
data class TextSpot(val chapter: Int, val offset: Int)
