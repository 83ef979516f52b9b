/*
 * Sets fetchingMLS to false, the same single step as finishFetchMLSMatch and its copy.
 */
package com.dalvilia.n5goal

fun finishFetchMLSMatchBody(model: M5ViewModel) {
    model.fetchingMLS = false
}
