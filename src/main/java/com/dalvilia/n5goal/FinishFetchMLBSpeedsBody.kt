/*
 * Clears fetchingMLB exactly as finishFetchMLBSpeeds does, since the two bodies are identical.
 */
package com.dalvilia.n5goal

fun finishFetchMLBSpeedsBody(model: M5ViewModel) {
    model.fetchingMLB = false
}
