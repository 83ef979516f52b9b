/*
 * Copies both odds onto the model, nulling both when the response reports an error.
 */
package com.dalvilia.n5goal

fun applyOddsResponse(model: M5ViewModel, response: OddsResponse?) {
    if (response?.error != null) {
        model.odds1 = null
        model.odds2 = null
    } else {
        // A null response also reaches this branch, so both odds become null.
        model.odds1 = response?.odds1
        model.odds2 = response?.odds2
    }
}
