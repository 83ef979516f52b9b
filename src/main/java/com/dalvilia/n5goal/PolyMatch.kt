/*
 * Outcome list plus string-keyed integer odds, neither of which may be null.
 */
package com.dalvilia.n5goal

data class PolyMatch(
    val outcomes: List<String>,
    val odds: Map<String, Int>
)
