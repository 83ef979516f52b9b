/*
 * Top-level holder whose event list is nullable, so null and empty need separate handling.
 */
package com.dalvilia.n5goal

data class ESPNResponse(val events: List<ESPNEvent>? = null)
