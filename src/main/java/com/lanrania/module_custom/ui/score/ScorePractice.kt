/*
 * Builds a practice playback timeline from a project: it takes the full ScoreTimeline, cuts it to
 * the span between the chosen start and end notes, and shifts all times so playback begins after
 * the count-in. It also applies per-part mute, solo and volume to the note events.
 */
package com.lanrania.module_custom.ui.score

/** 练谱分段回放：从选中音符到终点裁剪，为静音/独奏。 */
object ScorePractice {
    fun build(p: ScoreProject, options: ScorePracticeOptions, speed: Int = 100, transpose: Int = 0, metronome: Boolean = false): ScoreTimeline {
        require(options.countIn in 0..8)
        require(options.latencyMs in -1000..1000)
        require(options.volumes.values.all { it in 0..100 })
        val tl = ScoreTimeline.build(p, speed, transpose)
        val parts = p.parts().map { it.bars }
        // Mode "all" starts at 0. Any other mode needs startId to match a note, or it throws.
        val from = when (options.mode) {
            "all" -> 0.0
            else -> (findCursor(tl, parts, options.startId) ?: error("请选择起播音符")).start
        }
        // For "selection" or "bar", the end is the end of the first cursor past `from` whose note
        // id equals endId. Other modes play to the timeline's end.
        val to = if (options.mode in listOf("selection", "bar")) tl.cursors.firstOrNull {
            it.end > from && parts[it.part][it.bar].notes[it.note].id == options.endId
        }?.end ?: error("请选择播放终点") else tl.duration
        require(to > from) { "播放范围为空" }
        val startCursor = if (options.mode == "all") null else findCursor(tl, parts, options.startId)
        // One beat in seconds, e.g. tempo 120, speed 100, beatUnit 4 gives 60/120/1*4/4 = 0.5.
        // With no start cursor, bar 0's tempo is used.
        val beatSeconds = 60.0 / p.tempoAt(startCursor?.bar ?: 0) / (speed / 100.0) * 4 / p.beatUnit
        val intro = options.countIn * beatSeconds
        // Maps timeline time to output time. Times before `from` clamp to the intro, e.g. intro
        // 1.0, from 4.0, start 3.5 gives 1.0.
        fun clip(v: Double) = intro + (v - from).coerceAtLeast(0.0)
        // Muted parts are dropped even when soloed. A non-empty solo set keeps only its parts.
        val events = tl.events.filter { it.end > from && it.start < to && it.part !in options.muted && (options.solo.isEmpty() || it.part in options.solo) }
            .map { it.copy(start = clip(it.start), end = intro + (minOf(it.end, to) - from), gain = (options.volumes[it.part] ?: 100) / 100.0) }
        val duration = intro + (to - from)
        // Count-in clicks fall at 0, beatSeconds, and so on, before the intro ends.
        val click = (0 until options.countIn).map { it * beatSeconds } + if (metronome) tl.beats.filter { it in from..<to }.map { clip(it) } else emptyList()
        return tl.copy(events = events, duration = duration, beats = click, cursors = tl.cursors.filter { it.end > from && it.start < to }.map { it.copy(start = clip(it.start), end = intro + (minOf(it.end, to) - from)) })
    }
    private fun findCursor(tl: ScoreTimeline, parts: List<List<ScoreBar>>, id: String): ScoreCursor? = tl.cursors.firstOrNull { parts[it.part][it.bar].notes[it.note].id == id }
}
