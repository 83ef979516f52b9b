/*
 * Wraps the view model's sign-out as a suspend call for coroutines.
 */
package com.dalvilia.n5goal.ui.screens

import com.dalvilia.n5goal.M5ViewModel

suspend fun signOutTask(vm: M5ViewModel) { vm.signOut() }
