/*
 * Report categories, each pairing a raw string with an English title.
 */
package com.garrelia.core.readers

/** The category the reporter picked. */
enum class ReportReason(val raw: String, val title: String) {
    spam("spam", "Spam"),
    harassment("harassment", "Harassment or bullying"),
    hate("hate", "Hate"),
    sexual("sexual", "Sexual content"),
    violence("violence", "Violence or threats"),
    /**
     * Here raw is self_harm, which differs from the case name selfHarm.
     */
    selfHarm("self_harm", "Self-harm"),
    impersonation("impersonation", "Pretending to be someone else"),
    other("other", "Something else"),
}
