/*
 * Wraps one nullable summary string, the element type of a competitor's records list.
 */
package com.dalvilia.n5goal

data class ESPNRecord(val summary: String? = null)
