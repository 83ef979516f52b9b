/*
 * Identical to finishFetchMLSMatch: only fetchingMLS is reset, and any stored match stays as it
 * was.
 */
package com.dalvilia.n5goal

fun finishFetchMLSMatchCopy(model: M5ViewModel) {
    model.fetchingMLS = false
}
