/*
 * Identifies a device by id and name; battery is mutable and starts unknown.
 */
package com.dalvilia.n5goal

data class M5Device(
    val id: String,
    val name: String,
    var battery: Int? = null
)
