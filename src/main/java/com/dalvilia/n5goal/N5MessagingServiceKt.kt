@file:JvmName("N5MessagingServiceKt")

package com.dalvilia.n5goal

/**
 * Changing this ID creates a new channel and leaves the old settings behind.
 */
internal const val CHANNEL_ID = "n5goal_default"

internal const val CHANNEL_NAME = "N5Goal"
