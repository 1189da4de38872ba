/*
 * Renders a ScoreTimeline to a mono 16-bit PCM WAV file at 22050 Hz, working in 4096-frame blocks.
 * render writes the header with sizes computed up front. For each block it starts the voices whose
 * events begin before the block ends, mixes the active voices, drops the finished ones, adds
 * metronome clicks, then writes the block as little-endian bytes. Voice synthesizes one pitch of
 * one event, either from harmonics or by linearly interpolating a sample. Its phase and
 * samplePosition advance on every call, so each index must be requested once and in increasing
 * order.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object ScoreStreamingAudio {
    private const val RATE = 22050

    fun render(timeline: ScoreTimeline, file: File, parts: Int, context: Context?, metronome: Boolean, progress: (Int) -> Unit = {}): File {
        // Always at least one frame. For example, a duration of 2.5 s gives 55125 frames.
        val frames = (timeline.duration * RATE).roundToInt().coerceAtLeast(1)
        // Keeps the header's byte counts within Int range.
        require(2L * frames + 44L < Int.MAX_VALUE)
        val events = timeline.events.sortedBy { it.start }; val active = mutableListOf<Voice>()
        val ticks = if (metronome) timeline.beats.map { (it * RATE).roundToInt() } else emptyList()
        var nextEvent = 0; var nextTick = 0; val data = ShortArray(4096); val raw = ByteArray(data.size * 2)
        // Mix headroom shrinks with the square root of parts. For example, 4 parts give a gain of
        // 4250.
        val gain = 8500.0 / sqrt(parts.coerceAtLeast(1).toDouble())
        try {
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(0)
                out.writeBytes("RIFF"); writeLe32(out, 36 + frames * 2); out.writeBytes("WAVEfmt "); writeLe32(out, 16)
                writeLe16(out, 1); writeLe16(out, 1); writeLe32(out, RATE); writeLe32(out, RATE * 2); writeLe16(out, 2); writeLe16(out, 16)
                out.writeBytes("data"); writeLe32(out, frames * 2)
                var pos = 0; var done = -1
                while (pos < frames) {
                    check(!Thread.currentThread().isInterrupted); val count = minOf(data.size, frames - pos); data.fill(0)
                    // Because events are sorted by start, nextEvent only moves forward. Every
                    // pitch of an event becomes its own Voice.
                    while (nextEvent < events.size && (events[nextEvent].start * RATE).roundToInt() < pos + count) for (pitch in events[nextEvent++].pitches) active.add(Voice(events[nextEvent - 1], pitch, context))
                    // Each addition is clamped to the 16-bit range, so loud overlaps clip rather
                    // than wrap around.
                    for (voice in active) for (i in max(pos, voice.first) until min(pos + count, voice.end)) data[i - pos] = (data[i - pos] + (voice.sample(i) * gain).toInt()).coerceIn(-32768, 32767).toShort()
                    // Voices that end inside this block are dropped only after they have been
                    // mixed.
                    active.removeAll { it.end <= pos + count }
                    // Metronome click: a 240-sample decaying 1400 Hz tone on each beat
                    while (nextTick < ticks.size && ticks[nextTick] + 240 < pos) nextTick++
                    for (i in nextTick until ticks.size) {
                        if (ticks[i] >= pos + count) break
                        for (j in max(pos, ticks[i]) until min(pos + count, ticks[i] + 240)) {
                            // Each click starts at amplitude 3000 and fades linearly to zero over
                            // 240 samples.
                            val t = (j - ticks[i]).toDouble(); data[j - pos] = (data[j - pos] + (sin(2 * PI * 1400 * t / RATE) * 3000 * (1 - t / 240.0)).toInt()).coerceIn(-32768, 32767).toShort()
                        }
                    }
                    for (i in 0 until count) { val v = data[i].toInt(); raw[2 * i] = v.toByte(); raw[2 * i + 1] = (v shr 8).toByte() }
                    // progress fires only when the whole-number percentage changes.
                    out.write(raw, 0, count * 2); pos += count; val p = (pos.toLong() * 100 / frames).toInt(); if (p != done) { done = p; progress(p) }
                }
                out.fd.sync()
            }
        } catch (failure: Exception) { file.delete(); throw failure }
        return file
    }

    /**
     * Writes the low byte first, as WAV requires.
     */
    private fun writeLe16(file: RandomAccessFile, value: Int) { file.writeByte(value and 255); file.writeByte(value ushr 8 and 255) }
    private fun writeLe32(file: RandomAccessFile, value: Int) { writeLe16(file, value and 65535); writeLe16(file, value ushr 16) }

    private class Voice(val event: ScoreSoundEvent, val pitch: Int, context: Context?) {
        val first = (event.start * RATE).roundToInt(); val end = (event.end * RATE).roundToInt(); val count = end - first
        /**
         * Equal-tempered pitch with 69 as 440 Hz, so pitch 81 gives 880 Hz.
         */
        val hz = 440 * 2.0.pow((pitch - 69) / 12.0); var phase = 0.0
        val bank = if (event.instrument == "钢琴采样") "piano" else "guitar"
        val sample = if (event.instrument in listOf("吉他采样", "钢琴采样") && !event.percussion && context != null) ScoreSamples.read(context, pitch, bank) else null
        /**
         * Resamples from the bank's source pitch. A source of 60 played at 64 steps through the
         * sample 2^(4/12) ≈ 1.26 times as fast.
         */
        val sampleRatio = 2.0.pow((pitch - ScoreSamples.sourcePitch(pitch, bank)) / 12.0); var samplePosition = 0.0

        fun sample(index: Int): Double {
            val i = index - first; val time = i.toDouble() / RATE
            // Fades in over 150 samples and out over the last 330. offset returns a bend in
            // semitones, applied as a frequency ratio.
            val envelope = minOf(1.0, i / 150.0, (count - i) / 330.0); val ratio = 2.0.pow(ScorePerformance.offset(event.technique, event.interval, i.toDouble() / count, time) / 12.0)
            phase += 2 * PI * hz * ratio / RATE; val harmonics = if (event.instrument == "正弦") 1 else 5; var sum = 0.0
            var k = 1
            // Stops adding harmonics at 0.45 × RATE (about 9922 Hz) to avoid aliasing.
            while (k <= harmonics && hz * k < RATE * 0.45) {
                // For tremolo, the decay restarts every 0.09 s.
                val decayTime = if (event.technique == "tremolo") time % 0.09 else time
                val decay = when (event.instrument) { "钢琴" -> Math.exp(-decayTime * (1.2 + k * 0.22)) / (k * k); "管风琴" -> 1.0 / k; "古筝", "吉他", "吉他采样" -> Math.exp(-decayTime * (1.8 + k * 0.6)) / k; else -> 1.0 }
                sum += sin(phase * k) * decay; k++
            }
            val wave = sample?.let {
                // For tremolo, the sample restarts from its beginning every 1984 samples.
                if (event.technique == "tremolo" && i % 1984 == 0) samplePosition = 0.0
                val position = samplePosition.toInt(); val ratioInside = samplePosition - position; samplePosition += ratio * sampleRatio
                // Once past the end of the sample, this outputs silence.
                if (position + 1 < it.size) (it[position] * (1 - ratioInside) + it[position + 1] * ratioInside) / 32768 * 2 else 0.0
            } ?: sum
            val value = if (event.percussion) ScorePerformance.drumWave(pitch, time) else wave
            val muted = if (event.technique == "mute") value * Math.exp(-time * 35.0) else value
            // Scales down by the square root of the chord's size, and by velocity relative to 90.
            return muted * envelope / sqrt(event.pitches.size.toDouble()) * 0.65 * event.velocity / 90 * event.gain
        }
    }
}
