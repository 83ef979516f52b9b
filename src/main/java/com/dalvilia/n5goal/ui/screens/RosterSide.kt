/*
 * Two-value marker that selects the away or home side; it has no other state.
 */
package com.dalvilia.n5goal.ui.screens

enum class RosterSide { AWAY, HOME }
