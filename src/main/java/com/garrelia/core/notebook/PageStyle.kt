/*
 * Three page styles whose lowercase constant names are also their name() strings.
 */
package com.garrelia.core.notebook

enum class PageStyle { plain, lined, squared }
