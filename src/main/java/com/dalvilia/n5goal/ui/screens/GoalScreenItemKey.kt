/*
 * Returns the key for the list item at the given numeric index.
 */
package com.dalvilia.n5goal.ui.screens

internal class GoalScreenItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return key.invoke(items.get((index as Number).toInt()))
    }
}
