/*
 * Holds two flags whose null default stays distinct from false, so callers must handle three
 * states.
 */
package com.dalvilia.n5goal

data class ExecuteResponse(val is_game_ready: Boolean? = null, val is_executed_all: Boolean? = null)
