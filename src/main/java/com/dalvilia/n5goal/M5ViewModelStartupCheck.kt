/*
 * Calls model.checkAuthSession with its default arguments when invoked; the scope is unused.
 */
package com.dalvilia.n5goal

import kotlinx.coroutines.CoroutineScope

internal class M5ViewModelStartupCheck(private val model: M5ViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.checkAuthSession()
    }
}
