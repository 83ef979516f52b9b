package com.dalvilia.n5goal.ui.screens

/**
 * Name, probability and threshold may be null; hasTicker always holds a value.
 */
internal data class BatterSnapshot(
    val fullName: String?,
    val prob: Double?,
    val threshold: String?,
    val hasTicker: Boolean,
)
