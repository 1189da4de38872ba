/*
 * Gives each range a lane index so that ranges sharing a lane never overlap, reusing the first
 * lane whose last end lies before the range's start.
 */
package com.lanrania.module_custom.ui.score

object ScoreLinkLanes {
    fun assign(ranges: List<IntRange>): List<Int> {
        val laneEnds = mutableListOf<Int>()
        val out = IntArray(ranges.size)
        // Earlier starts come first, and longer ranges come first on ties.
        ranges.indices.sortedWith(
            compareBy<Int> { ranges[it].first }.thenByDescending { ranges[it].last },
        ).forEach { i ->
            val range = ranges[i]
            val lane = laneEnds.indexOfFirst { it < range.first }.let {
                if (it >= 0) { laneEnds[it] = range.last; it } else { laneEnds += range.last; laneEnds.lastIndex }
            }
            out[i] = lane
        }
        return out.toList()
    }
}
