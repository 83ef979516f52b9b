/*
 * Removes a lifecycle observer from its owner when the Compose effect is disposed, so lifecycle
 * events stop reaching it once the composable leaves.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
