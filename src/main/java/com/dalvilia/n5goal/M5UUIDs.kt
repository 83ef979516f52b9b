/*
 * Groups one service UUID and three characteristic UUIDs as compile-time string constants.
 */
package com.dalvilia.n5goal

object M5UUIDs {
    const val service = "12345678-1234-1234-1234-1234567890ab"
    const val charNotify = "12345678-1234-1234-1234-1234567890ac"
    const val charAck = "12345678-1234-1234-1234-1234567890ad"
    const val charTotal = "12345678-1234-1234-1234-1234567890ae"
}
