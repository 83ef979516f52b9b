/*
 * Holds an optional city and country, each null unless supplied.
 */
package com.dalvilia.n5goal

data class ESPNAddress(val city: String? = null, val country: String? = null)
