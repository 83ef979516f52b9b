/*
 * Marks the MLB game fetch finished and leaves the stored game unchanged.
 */
package com.dalvilia.n5goal

internal fun clearFetchingMLB(model: M5ViewModel) {
    model.fetchingMLB = false
}
