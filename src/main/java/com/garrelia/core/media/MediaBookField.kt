package com.garrelia.core.media

/**
 * Поля медиа-книги.
 */
enum class MediaBookField { originalTitle, cast, ageRating, tracks }
