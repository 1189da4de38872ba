/*
 * Checks a score's repeat and ending markings and expands them into a playback order of bar
 * indices. regions pairs each repeat end with a start and tests each ending bar against its
 * innermost region. order refuses to expand while any problem remains, then walks the bars
 * recursively and replays each region once per pass.
 */
package com.lanrania.module_custom.ui.score

internal object ScoreStructure {
    data class Problem(val bar: Int, val message: String)
    private data class Region(val start: Int, val end: Int, val times: Int)

    private fun regions(p: ScoreProject): Pair<List<Region>, List<Problem>> {
        /**
         * Stack of unclosed start indices, so an end pairs with the latest start and inner repeats
         * close first.
         */
        val open = ArrayDeque<Int>()
        val regions = mutableListOf<Region>()
        val problems = mutableListOf<Problem>()

        p.bars.forEachIndexed { idx, bar ->
            val number = idx + 1
            if (bar.repeatStart) open.addLast(idx)
            if (bar.repeatEnd) {
                // An end with no unclosed start repeats from the first bar.
                val start = if (open.isEmpty()) 0 else open.removeLast()
                // A start already closed at a different end is reported, not stored, so each start
                // maps to one region for the byStart lookup.
                if (regions.any { it.start == start && it.end != idx }) {
                    problems += Problem(idx, "第 $number 小节：反复起点重复，请明确标记起点")
                } else {
                    regions += Region(start, idx, bar.repeatTimes)
                }
            }
        }

        open.forEach {
            problems += Problem(it, "第 ${it + 1} 小节：反复起点缺少终点")
        }
        p.bars.forEachIndexed { idx, bar ->
            val number = idx + 1
            if (bar.endingPasses.isNotEmpty()) {
                val overlappingRegions = regions.filter { region ->
                    // Ending bar lies within the region, or follows an ending run that starts at the region end
                    idx in region.start..region.end ||
                        (p.bars[region.end].endingPasses.isNotEmpty() && idx > region.end &&
                            (region.end + 1..idx).all { p.bars[it].endingPasses.isNotEmpty() })
                }
                // The shortest candidate is the innermost region: for regions 0..7 and 2..3, bar 3
                // uses 2..3.
                val best = overlappingRegions.minByOrNull { it.end - it.start }

                // A pass above the region's times is never reached, and an ending outside every
                // region has no pass.
                if (best == null || bar.endingPasses.any { it > best.times }) {
                    problems += Problem(idx, "第 $number 小节：结尾次数超出所属反复范围")
                }
            }
        }
        return regions to problems
    }

    fun locatedProblems(p: ScoreProject): List<Problem> = regions(p).second
    fun problems(p: ScoreProject): List<String> = locatedProblems(p).map(Problem::message)

    fun order(p: ScoreProject): List<Int> {
        val (regions, problems) = regions(p)
        require(problems.isEmpty()) { problems.joinToString("；") { it.message } }
        val byStart = regions.associateBy(Region::start)
        val result = mutableListOf<Int>()
        val barCount = p.parts().maxOf { it.bars.size }

        fun emit(bar: Int) {
            // Caps the expansion so that large repeat counts fail with a message.
            require(result.size < 16_000) { "反复展开过长，请减少次数" }
            result += bar
        }

        fun walk(from: Int, to: Int, pass: Int, parent: Region?, depth: Int) {
            require(depth <= 16) { "反复嵌套超过 16 层" }
            var i = from
            while (i <= to) {
                // Skipping parent stops a region from re-entering itself at its own start, and a
                // nested region must end within the current range.
                val region = byStart[i]?.takeIf { it != parent && it.end <= to }
                if (region != null) {
                    // Extend the repeated range over the ending bars that follow the region end
                    val exitIndex = generateSequence(region.end) { e ->
                        if (p.bars[region.end].endingPasses.isNotEmpty() && e < to) {
                            // Extends over consecutive ending bars. If a region ends at bar 3 and
                            // bars 3, 4 and 5 carry endings, exitIndex is 5.
                            p.bars.getOrNull(e + 1)
                                ?.takeIf { it.endingPasses.isNotEmpty() }
                                ?.let { e + 1 }
                        } else {
                            null
                        }
                    }.last()
                    // Passes are numbered from 1, matching endingPasses.
                    repeat(region.times) { walk(region.start, exitIndex, it + 1, region, depth + 1) }
                    i = exitIndex + 1
                } else {
                    val bar = p.bars.getOrNull(i)
                    val endings = bar?.endingPasses.orEmpty()
                    // Play bar if no endings (always play) or ending matches current pass
                    if (endings.isEmpty() || pass in endings) {
                        emit(i)
                    }
                    i++
                }
            }
        }

        walk(0, barCount - 1, 1, null, 0)
        return result
    }
}
