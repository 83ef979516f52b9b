package com.dalvilia.n5goal
// TEMPORARY placeholders (the MLB/MLS helper replaces this file with the real code and deletes it)
fun startMLBSpeedsPolling(vm: M5ViewModel) { }
fun M5ViewModel.startMLSPolling() { }
