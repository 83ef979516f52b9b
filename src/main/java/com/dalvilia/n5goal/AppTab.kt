/*
 * Defines three tab values: games, goal and settings.
 */
package com.dalvilia.n5goal

enum class AppTab {
    games,
    goal,
    settings;
}
