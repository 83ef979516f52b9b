/*
 * Wraps the view model's account deletion as a suspend call for coroutines.
 */
package com.dalvilia.n5goal.ui.screens

import com.dalvilia.n5goal.M5ViewModel

suspend fun deleteAccountTask(vm: M5ViewModel) { vm.deleteAccount() }
