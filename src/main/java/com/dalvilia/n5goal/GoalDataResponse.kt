/*
 * Wraps an optional list of goal targets, null when absent.
 */
package com.dalvilia.n5goal

data class GoalDataResponse(val goals: List<GoalTarget>? = null)
