package com.dalvilia.n5goal

import java.io.File
import java.util.UUID

/**
 * The diagnostic log's file; id is a random UUID.
 */
data class LogFile(
    val id: String = UUID.randomUUID().toString(),
    val file: File
)
