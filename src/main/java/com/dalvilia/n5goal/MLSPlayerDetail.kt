/*
 * Carries one player's profile details, with every field nullable and null by default, read from
 * JSON through Gson annotations.
 */
package com.dalvilia.n5goal

import com.google.gson.annotations.JsonAdapter

data class MLSPlayerDetail(
    val id: Int? = null,
    val fullName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val jersey: String? = null,
    val position: String? = null,
    val positionName: String? = null,
    val height: String? = null,
    val weight: Int? = null,
    val dob: String? = null,
    val age: Int? = null,
    val citizenship: String? = null,
    @JsonAdapter(LenientStringAdapter::class)
    val birthPlace: String? = null,
    val slug: String? = null
)
