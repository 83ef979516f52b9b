/*
 * Orders players by full name using String's natural, case-sensitive order, with a null name
 * compared as empty, so it sorts first.
 */
package com.dalvilia.n5goal.ui.screens

import com.dalvilia.n5goal.MLBPlayerInfo

class PlayerNameComparator : Comparator<MLBPlayerInfo> {
    override fun compare(a: MLBPlayerInfo, b: MLBPlayerInfo): Int =
        compareValues(a.fullName.orEmpty(), b.fullName.orEmpty())
}
