/*
 * One commentary line with its optional match clock and a derived id.
 */
package com.dalvilia.n5goal

data class MLSCommentary(
    val text: String? = null,
    val clock: String? = null
) {
    /**
     * Joins the clock, an underscore and the first 20 characters of text, with nulls becoming
     * empty.
     */
    val id get() = "${clock ?: ""}_${text?.take(20) ?: ""}"
}
