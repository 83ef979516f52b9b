/*
 * Content-type function that returns null for every item it receives.
 */
package com.dalvilia.n5goal.ui.screens

internal object GoalScreenDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
