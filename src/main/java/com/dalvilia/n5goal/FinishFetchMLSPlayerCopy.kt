/*
 * Same body as finishFetchMLSPlayer: it resets fetchingMLSPlayer to false and nothing else.
 */
package com.dalvilia.n5goal

fun finishFetchMLSPlayerCopy(model: M5ViewModel) {
    model.fetchingMLSPlayer = false
}
