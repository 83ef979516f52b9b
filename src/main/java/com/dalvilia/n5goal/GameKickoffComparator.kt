package com.dalvilia.n5goal

// Games without a kickoff time sort last
class GameKickoffComparator : Comparator<GameModel> {
    override fun compare(a: GameModel, b: GameModel): Int {
        // Both missing kickoffs map to Long.MAX_VALUE, so such games compare equal.
        return compareValues(
            a.kickoff?.time ?: Long.MAX_VALUE,
            b.kickoff?.time ?: Long.MAX_VALUE
        )
    }
}
