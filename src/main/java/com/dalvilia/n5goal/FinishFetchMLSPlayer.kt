/*
 * Clears fetchingMLSPlayer but, unlike applyMLSPlayerResponse, leaves the selected player and
 * stats unchanged.
 */
package com.dalvilia.n5goal

fun finishFetchMLSPlayer(model: M5ViewModel) {
    model.fetchingMLSPlayer = false
}
