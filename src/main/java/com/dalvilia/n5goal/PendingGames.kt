package com.dalvilia.n5goal
// TEMPORARY placeholders (the Games helper replaces this file with the real code and deletes it)
fun M5ViewModel.fetchGames() { }
fun M5ViewModel.fetchSchedule() { }
fun M5ViewModel.fetchESPNTeamColors() { }
