/*
 * Holds one stat as name, label and string value, all nullable.
 */
package com.dalvilia.n5goal

data class MLSStatItem(val name: String? = null, val label: String? = null, val value: String? = null)
