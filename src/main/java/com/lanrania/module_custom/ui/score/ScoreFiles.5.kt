package com.lanrania.module_custom.ui.score

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.roundToInt

object ScoreFiles {
    private fun musicXmlTechnical(score: List<Pair<Int, Int>>?, note: ScoreNote, sb: StringBuilder, ch: Int) {
        if (score?.getOrNull(ch) == null && (ch != 0 || note.technique.isBlank())) return
        sb.append("<technical>")
        score?.getOrNull(ch)?.let { p -> sb.append("<string>${p.first + 1}</string><fret>${p.second}</fret>") }
        if (ch == 0 && note.technique.isNotBlank()) sb.append("<other-technical>SSM:${note.technique}:${note.techniqueInterval}</other-technical>")
        sb.append("</technical>")
    }

    private fun musicXmlPitch(drum: Boolean, sb: StringBuilder, p: ScoreProject, note: ScoreNote, midi: Int) {
        if (drum) {
            val step = when (midi) { 36 -> ""; 38, 37 -> ""; 42, 46, 49, 51 -> ""; else -> "" }
            sb.append("<unpitched><display-step>$step</display-step><display-octave>${ if (midi in listOf(36,38,37)) 4 else 5 }</display-octave></unpitched>")
        } else {
            val r = ScoreSpelling.pitch(midi, p.key, note.takeIf { midi == it.midi(p.key) })
            sb.append("<pitch><step>${r.step}</step><alter>${r.alter}</alter><octave>${r.octave}</octave></pitch>")
        }
    }

    private data class MidiMessage(val tick: Int, val type: Int, val bytes: ByteArray)

    private fun vlq(out: DataOutputStream, value0: Int) {
        require(value0 >= 0)
        var value = value0
        var buffer = value and 127
        value = value ushr 7
        while (value > 0) { buffer = (buffer shl 8) or ((value and 127) or 128); value = value ushr 7 }
        while (true) { out.writeByte(buffer and 255); if ((buffer and 128) == 0) break; buffer = buffer ushr 8 }
    }

    fun midi(p: ScoreProject): ByteArray {
        val timeline = ScoreTimeline.build(p)
        val tracks = mutableListOf<ByteArray>()
        p.parts().forEachIndexed { part, instrument ->
            val messages = mutableListOf<MidiMessage>()
            fun meta(tick: Int, type: Int, bytes: ByteArray) {
                messages += MidiMessage(tick, -2, ByteArrayOutputStream().also { buffer ->
                    DataOutputStream(buffer).use { out -> out.writeByte(255); out.writeByte(type); vlq(out, bytes.size); out.write(bytes) }
                }.toByteArray())
            }
            meta(0, 3, instrument.name.toByteArray())
            if (part == 0) {
                // Tempo and time signature meta events go into the first track only.
                timeline.tempos.forEach { c ->
                    val micros = 60000000 / c.bpm
                    meta(c.tick, 0x51, byteArrayOf((micros ushr 16).toByte(), (micros ushr 8).toByte(), micros.toByte()))
                    meta(c.tick, 0x58, byteArrayOf(c.beats.toByte(), (ln(c.unit.toDouble()) / ln(2.0)).toInt().toByte(), 24, 8))
                }
            }
            val drum = instrument.notation.isEmpty()
            val channel = if (drum) 9 else part % 9
            val program = when (instrument.instrument) { "吉他" -> 24; "古筝" -> 107; "管风琴" -> 19; "吉他采样" -> 24; else -> 0 }
            fun cc(cc: Int, value: Int) = messages.add(MidiMessage(0, -1, byteArrayOf((0xB0 + channel).toByte(), cc.toByte(), value.toByte())))
            messages += MidiMessage(0, -1, byteArrayOf((0xC0 + channel).toByte(), program.toByte()))
            // RPN 0 sets the pitch-bend range to 12 semitones, then the
            // null RPN (127/127) deselects it.
            if (!drum) listOf(101 to 0,100 to 0,6 to 12,38 to 0,101 to 127,100 to 127).forEach { (a,b)->cc(a,b) }
            timeline.events.filter { it.part == part }.forEach { event ->
                val duration = event.endTick - event.startTick
                fun bend(tick: Int, semitones: Double, order: Int) {
                    // Pitch-wheel value for a bend over a 12-semitone range.
                    val value = (8192.0 + semitones / 12.0 * 8192.0).roundToInt().coerceIn(0, 16383)
                    messages += MidiMessage(tick, order, byteArrayOf())
                }
                if (!event.percussion) {
                    if (event.technique in listOf("slideUp", "slideDown", "bend", "hammer", "pull", "vibrato", "harmonic")) {
                        // One pitch-bend event every 20 ticks follows the
                        // technique's pitch curve.
                        for (i in 0 until duration step 20) {
                            val progress = i / duration.toDouble()
                            bend(event.startTick + i, ScorePerformance.offset(event.technique, event.interval, progress, (event.end - event.start) * i / duration), 2)
                        }
                    } else bend(event.startTick, 0.0, 2)
                    bend(event.endTick, 0.0, 1)
                }
                event.pitches.forEach { pitch ->
                    require(pitch >= 0 && pitch < 128)
                    val rapidStep = if (event.technique == "tremolo" && !event.percussion) (duration * 0.09 / (event.end - event.start)).roundToInt().coerceAtLeast(1) else duration
                    for (i in 0 until duration step rapidStep) {
                        val local = i
                        val end = min(duration, local + if (event.technique=="mute") (duration*0.12/(event.end-event.start)).roundToInt().coerceAtLeast(1) else rapidStep)
                        messages += MidiMessage(event.startTick + local, 3, byteArrayOf((0x90 + channel).toByte(), pitch.toByte(), event.velocity.toByte()))
                        messages += MidiMessage(event.startTick + end, 0, byteArrayOf((0x80 + channel).toByte(), pitch.toByte(), 0))
                    }
                }

                val nb = instrument.bars[event.bar].notes[event.note]
                // Lyric and chord text go out as meta events where the note starts.
                if (event.notationStart && nb.lyric.isNotBlank()) meta(event.startTick, 5, nb.lyric.toByteArray())
                if (event.notationStart && nb.chord.isNotBlank()) meta(event.startTick,6,"CHORD:${nb.chord}".toByteArray())
            }
            ByteArrayOutputStream().also { track ->
                DataOutputStream(track).use { out ->
                    var last=0
                    messages.sortedWith(compareBy<MidiMessage>{it.tick}.thenBy{it.type}).forEach{ vlq(out,(it.tick-last)); out.write(it.bytes); last=it.tick }
                    vlq(out, (timeline.ticks - last).coerceAtLeast(0)); out.write(byteArrayOf())
                }
            }.toByteArray().let(tracks::add)
        }
        return ByteArrayOutputStream().also { out ->
            DataOutputStream(out).use { writer ->
                writer.writeBytes(""); writer.writeInt(6); writer.writeShort(if (tracks.size == 1) 0 else 1); writer.writeShort(tracks.size); writer.writeShort(480)
                tracks.forEach { bytes -> writer.writeBytes(""); writer.writeInt(bytes.size); writer.write(bytes) }
            }
        }.toByteArray()
    }
}
