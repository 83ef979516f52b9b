/*
 * Groups a player's stats into four nullable categories.
 */
package com.dalvilia.n5goal

import com.google.gson.annotations.SerializedName

data class MLSPlayerStatsCategories(
    val Defensive: MLSStatsCategory? = null,
    val General: MLSStatsCategory? = null,
    @SerializedName("Goal Keeping")
    val GoalKeeping: MLSStatsCategory? = null,
    val Offensive: MLSStatsCategory? = null
)
