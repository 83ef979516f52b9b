/*
 * Marks the MLB fetch as finished by setting fetchingMLB to false and nothing else.
 */
package com.dalvilia.n5goal

fun finishFetchMLBSpeeds(model: M5ViewModel) {
    model.fetchingMLB = false
}
