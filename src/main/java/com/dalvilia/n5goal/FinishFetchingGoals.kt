/*
 * Clears the goals-fetching flag, with no other state change or logging.
 */
package com.dalvilia.n5goal

fun M5ViewModel.finishFetchingGoals() {
    fetchingGoals = false
}
