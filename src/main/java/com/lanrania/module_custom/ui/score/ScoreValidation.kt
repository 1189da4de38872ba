/*
 * Validates one score bar and every note in it, throwing IllegalArgumentException from require on
 * the first rule that fails. Each note is checked for pitch, timing, dynamics, drums and
 * technique, then its chord symbol, grace notes and ornament. A per-thread cache keyed by the
 * first note's id lets a repeat call return at once when bar, key, notation and tie set all match
 * a bar that already passed. A copy is stored only after every check succeeds.
 */
package com.lanrania.module_custom.ui.score

object ScoreValidation {
    private data class Value(val bar: ScoreBar, val key: String, val notation: String, val ties: Set<String>)

    // 每个线程各自缓存最近通过校验的小节，按小节首个音符的 id 查找。
    private val local = object : ThreadLocal<ScoreBoundedCache<String, Value>>() {
        override fun initialValue() = ScoreBoundedCache<String, Value>(2400)
    }

    fun bar(
        bar: ScoreBar,
        key: String,
        notation: String,
        links: List<ScoreLink>,
        knownTies: Set<String>? = null
    ) {
        // Bars without notes all share the key "empty", so they replace one another in the cache.
        val id = bar.notes.firstOrNull()?.id ?: "empty"
        // 只有带倚音或装饰音的小节才需要收集延音线端点。
        val ties = if (bar.notes.any { it.graces.isNotEmpty() || it.ornament != 0 }) {
            // A caller may pass knownTies to skip scanning links; both start and end ids of every
            // tie are collected.
            knownTies ?: links.filter { it.kind == "tie" }.flatMap { listOf(it.start, it.end) }.toSet()
        } else emptySet()
        val cache = local.get()
        // A cache hit needs all four fields equal, so a change of key or notation forces full
        // validation again.
        cache.get(id)?.takeIf {
            it.key == key && it.notation == notation && it.ties == ties && it.bar == bar
        }?.let { return }
        // A beats or beatUnit of 0 is accepted; bpm 0 is allowed on the next line.
        require(bar.beats in 0..12 && bar.beatUnit in listOf(0, 2, 4, 8, 16)) { "小节参数无效" }
        require(bar.bpm == 0 || bar.bpm in 20..300) { "小节参数无效" }
        require(bar.repeatTimes in 2..8) { "小节参数无效" }
        require(bar.endingPasses.all { it in 1..8 }) { "小节参数无效" }
        require(bar.endLine in 0..2 && bar.clef in listOf("", "treble", "bass") &&
            bar.spanTicks in 0..23040 &&
            bar.tempoChanges.all { it.offset in 0..23040 && it.bpm in 20..300 }) { "小节时间变化无效" }
        bar.notes.forEach { item ->
            require(item.degree in 0..7 && item.octave in -4..4 && item.alter in -2..2 &&
                item.ticks in 1..15360 &&
                item.extraPitches.all { it in 0..127 }) {
                "音符参数无效"
            }
            require(item.velocity in 1..127 && item.techniqueInterval in -12..12 &&
                item.drums.size <= 12 && item.drums.all { it in 35..81 } &&
                item.drums.distinct().size == item.drums.size &&
                item.technique in ScorePerformance.techniques) {
                "演奏记号、力度或鼓点无效"
            }
            item.chordSymbol?.validate()
            // The last argument tells grace-note validation whether this note is a tie endpoint.
            ScoreGraceNotes.validate(item, key, notation, links, item.id in ties)
            require(item.ornament in 0..3 && item.ornamentInterval in 1..2) { "装饰音参数无效" }
            if (item.ornament != 0) {
                require(item.degree > 0 && notation != "节奏谱" && item.technique.isBlank() &&
                    item.id !in ties) { "装饰音暂不与休止符、鼓谱、演奏技法或延音线叠加" }
                // The returned strokes are not used here; the call only matters if it throws.
                ScoreOrnaments.strokes(item, key)
            }
        }
        // 缓存小节的深拷贝，避免调用方后续改动影响缓存比对。
        cache.put(id, Value(listOf(bar).deepCopy().first(), key, notation, ties))
    }
}
