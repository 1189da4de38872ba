/*
 * Turns MIDI timing data into the bars of a ScoreProject by reading variable-length quantities and
 * laying notes and rests into bars of 480 ticks per quarter note. Two shared Ref.IntRef counters
 * drive the layout: barTick is the offset inside the last bar, and absoluteTick is the offset from
 * the start of the piece. add advances both counters. When the last bar is exactly full, add opens
 * a new bar and calls prepareBar, which reads the signature and tempo maps at absoluteTick. Both
 * maps need an entry at or before every tick reached, because their floorEntry results are
 * dereferenced directly.
 */
package com.lanrania.module_custom.ui.score

import java.io.DataInputStream
import java.util.TreeMap
import kotlin.jvm.internal.Ref

object ScoreFiles {
    // Scales a tick count from the file's division to 480 ticks per quarter note.
    private fun ticks(division: Int, value: Int): Int = (value * 480L / division).toInt()

    // Reads a MIDI variable-length quantity of at most four bytes.
    private fun vlq(stream: DataInputStream): Int {
        var value = 0
        repeat(4) {
            val byte = stream.readUnsignedByte()
            // Seven payload bits are shifted in per byte, so bytes 0x81 0x00 give (1 shl 7) or 0 =
            // 128.
            value = (value shl 7) or (byte and 0x7f)
            if ((byte and 0x80) == 0) return value
        }
        // Reached only when all four bytes have their continuation bit set.
        error("MIDI 时间字段无效")
    }

    // Applies the time signature, tempo and tempo changes in effect at the current absolute tick to the last bar.
    private fun prepareBar(
        signatures: TreeMap<Int, Pair<Int, Int>>,
        absoluteTick: Ref.IntRef,
        project: ScoreProject,
        tempos: TreeMap<Int, Int>
    ) {
        val signature = signatures.floorEntry(absoluteTick.element).value
        val bar = project.bars.last()
        bar.beats = signature.first
        bar.beatUnit = signature.second
        bar.bpm = tempos.floorEntry(absoluteTick.element).value
        val expected = project.expectedTicks(project.bars.lastIndex)
        val next = signatures.higherKey(absoluteTick.element)
        // This shortens the bar when a signature change comes before it would end: with 1920
        // expected ticks and a change 960 ticks ahead, spanTicks becomes 960.
        if (next != null && next - absoluteTick.element < expected) {
            project.bars.last().spanTicks = next - absoluteTick.element
        }
        val target = project.bars.last()
        // Both bounds are exclusive. A change exactly at bar start is already the bar's bpm, and
        // offsets are relative to bar start.
        target.tempoChanges = tempos.subMap(
            absoluteTick.element, false,
            absoluteTick.element + project.expectedTicks(project.bars.lastIndex), false
        ).map { (tick, bpm) -> ScoreTempoChange(tick - absoluteTick.element, bpm) }
    }

    // Appends a note or rest, splitting it across bar lines and tying the pieces together.
    private fun add(
        barTick: Ref.IntRef,
        project: ScoreProject,
        chords: Map<Int, String>,
        absoluteTick: Ref.IntRef,
        drum: Boolean,
        signatures: TreeMap<Int, Pair<Int, Int>>,
        tempos: TreeMap<Int, Int>,
        pitch: Int?,
        duration: Int,
        lyric: String = "",
        extraDrums: List<Int> = emptyList(),
        velocity: Int = 90
    ) {
        var remaining = duration
        var first = true
        var previous: ScoreNote? = null
        while (remaining > 0) {
            // This expects project.bars to already hold a bar before the first call.
            if (barTick.element == project.expectedTicks(project.bars.lastIndex)) {
                project.bars.add(ScoreBar())
                barTick.element = 0
                prepareBar(signatures, absoluteTick, project, tempos)
            }
            // With 600 ticks remaining and barTick 1680 of 1920, this piece is 240 ticks and the
            // other 360 go to the next bar.
            val length = minOf(remaining, project.expectedTicks(project.bars.lastIndex) - barTick.element)
            val note = ScoreNote(
                if (pitch == null) 0 else 1,
                durationTicks = length,
                lyric = if (first) lyric else ""
            )
            // The lyric and the chord, looked up at the note's starting tick, attach only to the
            // first piece.
            if (pitch != null && first) {
                note.chord = chords[absoluteTick.element] ?: ""
            }
            if (pitch != null) {
                if (drum) {
                    require((listOf(pitch) + extraDrums).all { it in 35..81 }) {
                        "鼓音高超出 GM 打击乐范围 35–81"
                    }
                    note.drums = (listOf(pitch) + extraDrums).distinct().toMutableList()
                } else {
                    ScoreEditing.setPitch(note, pitch, "C")
                }
                note.velocity = velocity
            }
            project.bars.last().notes.add(note)
            // Only pitched, non-drum pieces are tied to the piece before them. Rests and drum hits
            // are split without links.
            if (previous != null && pitch != null && !drum) {
                project.links.add(ScoreLink(previous.id, note.id, "tie"))
            }
            barTick.element += length
            absoluteTick.element += length
            remaining -= length
            // Throws IllegalArgumentException once the project grows past 1000 bars.
            require(project.bars.size <= 1000)
            first = false
            previous = note
        }
    }
}
