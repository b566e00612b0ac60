package com.garrelia.core.epub

/**
 * 正文排版模式：分页或滚动。
 */
enum class PageMode { paged, scroll }
