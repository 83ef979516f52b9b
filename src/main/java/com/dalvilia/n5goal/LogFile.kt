package com.dalvilia.n5goal

import java.io.File
import java.util.UUID

/**
 * url holds a File, not a URL; id is a random UUID.
 */
data class LogFile(
    val id: String = UUID.randomUUID().toString(),
    val url: File
)
