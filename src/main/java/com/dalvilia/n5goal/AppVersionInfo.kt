/*
 * All four fields have defaults, so an instance can be built with no arguments.
 */
package com.dalvilia.n5goal

data class AppVersionInfo(
    val versionCode: Long = 0L,
    val versionName: String? = null,
    val url: String? = null,
    val notes: String? = null
)
