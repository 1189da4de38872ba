/*
 * Holds per-thread memo tables for engraving measurements: note widths, wrapped text lines and row
 * metrics. Each table is keyed by a data class, so equal inputs hit the same entry.
 */
package com.lanrania.module_custom.ui.score

internal object ScoreEngravingCache {
    data class WidthKey(
        val base: Int,
        val dots: Int,
        val alter: Int,
        val graces: Int,
        val text: List<String>
    )

    /**
     * Equality compares every list element, so two rows match only when their notes, widths, clefs
     * and manual values are all equal.
     */
    data class RowKey(
        val notes: List<ScoreNote>,
        val widths: List<Float>,
        val notation: String,
        val key: String,
        val clefs: List<String>,
        val lanes: Int,
        val manual: List<Float> = emptyList()
    )

    data class Metrics(
        val baseline: Float,
        val verses: List<Float>,
        val low: Float,
        val height: Float,
        val chordY: Float,
        val linkY: Float,
        val rhythmDepth: Int,
        val decorationTop: Float = 0f,
        val nativeLow: Float = 0f
    )

    /**
     * Each thread gets its own State on its first get, so different threads never share caches or
     * counters.
     */
    private val local = object : ThreadLocal<State>() {
        override fun initialValue(): State = State()
    }

    fun state(): State = local.get()!!

    class State {
        val widths = ScoreBoundedCache<WidthKey, Float>(4096)
        val wraps = ScoreBoundedCache<Triple<String, Float, Float>, List<String>>(4096)
        val rows = ScoreBoundedCache<RowKey, Metrics>(1024)
        var measuredWidths = 0
        var measuredRows = 0
    }
}
