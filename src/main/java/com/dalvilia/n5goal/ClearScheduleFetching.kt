/*
 * Ends a schedule fetch by clearing its flag and leaves stored schedule data unchanged.
 */
package com.dalvilia.n5goal

class ClearScheduleFetching(
    private val model: M5ViewModel
) {
    fun execute() {
        model.fetchingSchedule = false
    }
}
