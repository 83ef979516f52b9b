package com.dalvilia.n5goal.ui.screens

/**
 * Count is a plain Int; nothing here stops zero or negative values.
 */
internal data class FilterOption(val value: String, val label: String, val count: Int)
