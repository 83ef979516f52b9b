/*
 * Clears the goals-fetching flag; the body matches finishFetchingGoals exactly.
 */
package com.dalvilia.n5goal

fun M5ViewModel.failFetchingGoals() {
    fetchingGoals = false
}
