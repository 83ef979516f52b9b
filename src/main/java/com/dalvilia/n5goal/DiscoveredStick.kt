/*
 * Holds one found device: fixed id, name and isT2 flag, plus an rssi that can change in place.
 */
package com.dalvilia.n5goal

data class DiscoveredStick(
    val id: String,
    val name: String,
    val isT2: Boolean,
    var rssi: Int,
)
