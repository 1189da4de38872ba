/*
 * Turns a ScoreProject into a mono 16-bit PCM WAV file at 22050 Hz. Both entry points first
 * require at least one bar with notes, then build a ScoreTimeline from speed and transpose. render
 * hands that timeline to ScoreStreamingAudio. legacyRender instead synthesizes every event into
 * one in-memory ShortArray, adds optional metronome clicks, then writes the RIFF header and the
 * samples. All additive mixing goes through mix, which saturates and drops out-of-range indices.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object ScoreAudio {
    /**
     * Samples per second for both synthesis and the WAV header, so one second of audio is 22050
     * shorts, or 44100 bytes.
     */
    const val SAMPLE_RATE = 22050

    fun render(
        p: ScoreProject,
        file: File,
        speed: Int = 100,
        transpose: Int = 0,
        metronome: Boolean = false,
        context: Context? = null,
        progress: (Int) -> Unit = {},
    ): File {
        // Throws IllegalArgumentException when every bar of every part is empty, before any file
        // is opened.
        require(p.parts().any { part -> part.bars.any { it.notes.isNotEmpty() } }) { "没有可播放的音符" }
        // The part count and the caller's progress callback are passed through unchanged;
        // legacyRender has no progress reporting.
        return ScoreStreamingAudio.render(
            ScoreTimeline.build(p, speed, transpose), file, p.parts().size, context,
            metronome, progress,
        )
    }

    internal fun legacyRender(
        p: ScoreProject,
        file: File,
        speed: Int = 100,
        transpose: Int = 0,
        metronome: Boolean = false,
        context: Context? = null,
    ): File {
        require(p.parts().any { part -> part.bars.any { it.notes.isNotEmpty() } }) { "没有可播放的音符" }
        val timeline = ScoreTimeline.build(p, speed, transpose)
        // Length is rounded and kept at least one sample, so a zero-length timeline still yields a
        // one-sample WAV.
        val totalSamples = (timeline.duration * SAMPLE_RATE).roundToInt().coerceAtLeast(1)
        val out = ShortArray(totalSamples)
        // Per-voice scale falls with the square root of the part count: one part gives 8500, four
        // give 4250.
        val gain = 8500.0 / sqrt(p.parts().size.toDouble())
        for (event in timeline.events) {
            // Interrupting the rendering thread makes check throw IllegalStateException before the
            // next event, while nothing has been written to the file yet.
            check(!Thread.currentThread().isInterrupted)
            val start = (event.start * SAMPLE_RATE).roundToInt()
            val length = ((event.end - event.start) * SAMPLE_RATE).roundToInt()
            event.pitches.forEach { pitch ->
                val frequencyHz = 440.0 * 2.0.pow((pitch - 69) / 12.0)
                var phase = 0.0
                var sampleFrame = 0.0
                // Recorded samples are used only for non-percussion "吉他采样" events and only when a
                // Context was supplied.
                val calibrated = if (event.instrument == "吉他采样" && !event.percussion && context != null)
                    ScoreSamples.read(context, pitch) else null
                for (sample in 0 until length) {
                    val t = sample.toDouble() / SAMPLE_RATE
                    // Linear ramps of 150 samples in and 330 out, and the smaller one wins, so a
                    // 200-sample note never rises above about 0.42.
                    val attack = min(1.0, sample / 150.0)
                    val release = min(1.0, (length - sample) / 330.0)
                    val envelope = min(attack, release)
                    // ScorePerformance.offset gives semitones, turned into a frequency ratio where
                    // 12 doubles the pitch; accumulating phase keeps the waveform continuous while
                    // the bend changes.
                    val bend = 2.0.pow(ScorePerformance.offset(
                        event.technique, event.interval,
                        sample.toDouble() / length, t,
                    ) / 12.0)
                    phase += 2.0 * PI * frequencyHz * bend / SAMPLE_RATE
                    // "正弦" is a single sine; other instruments sum up to five harmonics, skipping
                    // any at or above 9922.5 Hz.
                    val maxHarmonic = if (event.instrument == "正弦") 1 else 5
                    var base = 0.0
                    for (harmonic in 1..maxHarmonic) {
                        if (frequencyHz * harmonic >= 9922.5) continue
                        // 颤音时衰减按 0.09 秒的周期重新起算
                        val tone = if (event.technique == "tremolo") t % 0.09 else t
                        // "钢琴" divides by the harmonic squared and fades upper harmonics faster,
                        // "管风琴" holds a steady 1/n, the plucked ones decay faster, and everything
                        // else weights harmonics equally.
                        val decay = when (event.instrument) {
                            "钢琴" -> exp(-tone * (1.2 + 0.22 * harmonic)) / (harmonic * harmonic)
                            "管风琴" -> 1.0 / harmonic
                            "吉他", "古筝", "吉他采样" -> exp(-tone * (1.8 + 0.6 * harmonic)) / harmonic
                            else -> 1.0
                        }
                        base += sin(harmonic * phase) * decay
                    }
                    // A loaded sample buffer replaces the synthesized base entirely, and reads
                    // past its end are silent.
                    if (calibrated != null) {
                        // 采样按音高偏移步进并线性插值;颤音时每 1984 帧从头重读
                        if (event.technique == "tremolo" && sample % 1984 == 0)
                            sampleFrame = 0.0
                        val a = sampleFrame.toInt()
                        val frac = sampleFrame - a
                        // Interpolated 16-bit values are scaled to ±2; sampleFrame 10.25 mixes 75%
                        // of frame 10 with 25% of frame 11.
                        base = if (a + 1 < calibrated.size)
                            (calibrated[a] * (1 - frac) + calibrated[a + 1] * frac) /
                                32768.0 * 2.0
                        else 0.0
                        // Stepping by bend plays the recording faster or slower along with the
                        // pitch offset.
                        sampleFrame += bend
                    }
                    // Percussion overrides every source above with drumWave; "mute" then damps any
                    // source by exp(-35t), leaving about 3% after 0.1 s.
                    if (event.percussion) base = ScorePerformance.drumWave(pitch, t)
                    if (event.technique == "mute") base *= exp(-t * 35.0)
                    // Chord voices are scaled by 1/sqrt(voices), and velocity 90 is unity, so
                    // velocity 45 halves the amplitude.
                    mix(out, start + sample, base * envelope * gain /
                        sqrt(event.pitches.size.toDouble()) * 0.65 * event.velocity / 90.0)
                }
            }
        }
        // Each beat time gets a 240-sample, roughly 11 ms, 1400 Hz click fading linearly from
        // 3000, mixed over the music.
        if (metronome) {
            timeline.beats.forEach { beat ->
                val beatStart = (beat * SAMPLE_RATE).roundToInt()
                for (sample in 0 until 240) {
                    val envelope = 1.0 - sample.toDouble() / 240.0
                    val wave = sin(2.0 * PI * 1400 * sample / SAMPLE_RATE)
                    mix(out, beatStart + sample, wave * 3000.0 * envelope)
                }
            }
        }
        return try {
            RandomAccessFile(file, "rw").use { writer ->
                writer.setLength(0)
                writer.writeBytes("RIFF")
                // RIFF size counts everything after this field: 36 header bytes plus 2 per sample,
                // so 22050 samples give 44136.
                writeLe32(writer, 36 + totalSamples * 2)
                writer.writeBytes("WAVEfmt ")
                // fmt chunk: size 16, PCM format 1, one channel, 22050 Hz, byte rate 44100, block
                // align 2, 16 bits.
                writeLe32(writer, 16)
                writeLe16(writer, 1)
                writeLe16(writer, 1)
                writeLe32(writer, SAMPLE_RATE)
                writeLe32(writer, SAMPLE_RATE * 2)
                writeLe16(writer, 2)
                writeLe16(writer, 16)
                writer.writeBytes("data")
                writeLe32(writer, totalSamples * 2)
                val bytes = ByteArray(8192)
                var offset = 0
                // Samples are copied in 4096-sample chunks through one 8192-byte buffer, low byte
                // first.
                while (offset < totalSamples) {
                    val count = minOf(4096, totalSamples - offset)
                    for (index in 0 until count) {
                        val value = out[offset + index]
                        bytes[index * 2] = value.toByte()
                        bytes[index * 2 + 1] = (value.toInt() shr 8).toByte()
                    }
                    writer.write(bytes, 0, count * 2)
                    offset += count
                }
            }
            file
        } catch (error: Exception) {
            // A failed write removes the partial file before rethrowing.
            file.delete()
            throw error
        }
    }

    /**
     * Indices outside the buffer are ignored, and sums saturate at the 16-bit limits instead of
     * wrapping.
     */
    private fun mix(samples: ShortArray, index: Int, value: Double) {
        if (index !in samples.indices) return
        samples[index] = (samples[index] + value.toInt()).coerceIn(-32768, 32767).toShort()
    }
    private fun writeLe16(file: RandomAccessFile, value: Int) { file.writeByte(value and 0xff); file.writeByte((value shr 8) and 0xff) }
    /**
     * Little-endian: the low 16 bits are written first, and ushr keeps the high half unsigned.
     */
    private fun writeLe32(file: RandomAccessFile, value: Int) { writeLe16(file, value and 0xffff); writeLe16(file, value ushr 16) }
}
