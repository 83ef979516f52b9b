/*
 * Returns the content type of the item at the given list index.
 */
package com.dalvilia.n5goal.ui.screens

internal class GoalScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return contentType.invoke(items.get((index as Number).toInt()))
    }
}
