/*
 * Carries a user id and a reaction string as a request payload.
 */
package com.dalvilia.n5goal

data class ServerReactRequest(
    val user_id: String,
    val reaction: String
)
