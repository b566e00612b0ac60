/*
 * Classifies one feed link by its rel and type so that entries can pick out files, covers and
 * browse targets.
 */
package com.garrelia.core.opds

data class OPDSLink(
    val rel: String,
    val href: String,
    val type: String?,
    val title: String?,
    val length: Long?,
) {
    val isAcquisition: Boolean get() = rel.startsWith("http://opds-spec.org/acquisition")
    val isImage: Boolean
        get() = rel == "http://opds-spec.org/image" || rel == "http://opds-spec.org/image/thumbnail"

    val isNavigation: Boolean
        get() {
            // Acquisition and image links never count as navigation, even when they have a catalog
            // type.
            if (isAcquisition || isImage || href.isEmpty()) return false
            if (rel == "subsection") return true
            val t = type.orEmpty().lowercase()
            return t.contains("opds-catalog") || t.contains("application/atom+xml")
        }
}
