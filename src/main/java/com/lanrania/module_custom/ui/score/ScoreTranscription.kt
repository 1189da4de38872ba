/*
 * Decodes an audio file's first audio track into mono samples at an effective 8 kHz, estimates a
 * pitch for each 20 ms frame with a cumulative-mean-normalized difference search, smooths the
 * pitches with a median, and turns runs of equal pitch into notes and rests of a ScoreProject,
 * snapped to a tick grid. analyze passes decode's output to analyzePcm. analyzePcm can also be
 * called directly, but it assumes 8 kHz mono samples in about [-1, 1]. Both check thread
 * interruption, so a caller can cancel the work by interrupting the thread.
 */
package com.lanrania.module_custom.ui.score

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ScoreTranscription {
    /**
     * voicedFrames counts smoothed frames that have a pitch, frames is the total frame count, and
     * consistency is the mean of the positive per-frame confidences.
     */
    data class Result(
        val project: ScoreProject,
        val voicedFrames: Int,
        val frames: Int,
        val consistency: Double
    )

    /**
     * The buffer holds 1,000,000 samples, which is 125 s at 8 kHz; longer input fails the require
     * below, and the result is trimmed to the samples actually written.
     */
    private fun decode(file: File): FloatArray {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("录音中没有音轨")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            // These are only starting values: a format-change event replaces them, because the
            // decoded output can differ from the track's declared format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val pcm = FloatArray(1_000_000)
            var count = 0
            var read = 0
            var inputDone = false
            var outputDone = false
            val bufferInfo = MediaCodec.BufferInfo()
            var idleOutput = 0
            // Each pass feeds at most one input buffer and drains at most one output event, with
            // both waits at 10_000 µs, until the decoder flags end of stream.
            while (!outputDone) {
                check(!Thread.currentThread().isInterrupted)
                if (!inputDone) {
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val buffer = codec.getInputBuffer(input)!!
                        val size = extractor.readSampleData(buffer, 0)
                        // A negative size means the extractor is exhausted; the empty
                        // end-of-stream buffer lets the decoder flush and later flag its last
                        // output, which ends the loop.
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val output = codec.dequeueOutputBuffer(bufferInfo, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = codec.outputFormat
                        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Only 16-bit output is read, matching the short reads below; a format
                        // without a PCM encoding key is taken as 16-bit.
                        require(
                            !outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) ||
                                outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT
                        ) { "暂不支持此录音采样格式" }
                    }
                    else -> if (output >= 0) {
                        idleOutput = 0
                        val data = codec.getOutputBuffer(output)!!
                            .order(ByteOrder.LITTLE_ENDIAN)
                        data.position(bufferInfo.offset)
                        data.limit(bufferInfo.offset + bufferInfo.size)
                        // Mix channels to mono and keep frames at an effective 8 kHz rate
                        while (data.remaining() >= channels * 2) {
                            var mixed = 0f
                            repeat(channels) { mixed += data.short / 32768f }
                            // Each input frame adds 8000 and one sample is kept whenever the total
                            // reaches sampleRate. At 44100 Hz about one frame in 5.5 is kept, and
                            // at 8000 Hz every frame is kept; the kept value is the channel
                            // average scaled by 1/32768.
                            read += 8_000
                            if (read >= sampleRate) {
                                read -= sampleRate
                                require(count < pcm.size) { "录音超过 125 秒" }
                                pcm[count++] = mixed / channels
                            }
                        }
                        outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(output, false)
                    } else {
                        // The counter resets on every real output buffer, so only 1000 consecutive
                        // empty dequeues abort the decode; format-change events neither reset nor
                        // advance it.
                        if (++idleOutput >= 1_000) throw IllegalArgumentException("录音解码超时")
                    }
                }
            }
            return pcm.copyOf(count)
        } finally {
            // A failing stop is swallowed so that release still runs; codec is null if setup
            // failed before the decoder was created.
            runCatching { codec?.stop() }
            codec?.release()
            extractor.release()
        }
    }

    fun analyze(file: File, bpm: Int, grid: Int = 120): Result {
        val pcm = decode(file)
        return analyzePcm(pcm, bpm, grid, file.name)
    }

    fun analyzePcm(samples: FloatArray, bpm: Int, grid: Int = 120, name: String = "哼唱旋律"): Result {
        require(bpm in 30..240 && grid in listOf(120, 160, 240, 480))
        val sampleRate = 8_000
        // 512 samples is 64 ms, and a hop of 160 is 20 ms. Lags 10 to 160 cover about 800 Hz down
        // to 50 Hz.
        val window = 512
        val tauMax = 160
        val hop = 160

        val pitches = ArrayList<Int?>()
        val confidence = ArrayList<Double>()
        // Every frame needs window + tauMax samples ahead of it, so input shorter than 672 samples
        // yields no frames and then fails the voiced check.
        for (start in 0.until((samples.size - window - tauMax).coerceAtLeast(0)).step(hop)) {
            check(!Thread.currentThread().isInterrupted)
            var energy = 0.0
            for (i in 0 until window) energy += samples[start + i] * samples[start + i]
            if (sqrt(energy / window) < 0.012) {
                pitches += null
                confidence += 0.0
                continue
            }
            // Cumulative mean normalized difference function
            var runningSum = 0.0
            var bestLag = 0
            val values = DoubleArray(tauMax + 1)
            for (lag in 1..tauMax) {
                var cumulative = 0.0
                for (i in 0 until window) {
                    val difference = samples[start + i] - samples[start + i + lag]
                    cumulative += difference * difference
                }
                runningSum += cumulative
                // values[lag] is the squared difference at lag, times lag, divided by the running
                // sum over lags 1..lag; it is 1.0 while that sum is zero.
                values[lag] = if (runningSum > 0) cumulative * lag / runningSum else 1.0
            }
            // First local minimum below the threshold
            for (lag in 10 until tauMax - 1) {
                if (values[lag] < 0.18 && values[lag] <= values[lag - 1] && values[lag] <= values[lag + 1]) {
                    bestLag = lag
                    break
                }
            }
            if (bestLag == 0) {
                pitches += null
                confidence += 0.0
                continue
            }
            // Parabolic interpolation around the chosen lag
            val denominator = 2 * values[bestLag] - values[bestLag - 1] - values[bestLag + 1]
            val shift = if (abs(2 * denominator) > 1e-6) {
                (values[bestLag + 1] - values[bestLag - 1]) / (2 * denominator)
            } else {
                0.0
            }
            // For example, bestLag 18 with a shift of 0.18 gives 8000 / 18.18 ≈ 440 Hz, which is
            // MIDI 69. Results outside 36..95 become null but still keep their confidence.
            val midi = (69 + 12 * log2(sampleRate / (bestLag + shift) / 440.0)).roundToInt()
            pitches += midi.takeIf { it in 36..95 }
            confidence += (1 - values[bestLag]).coerceIn(0.0, 1.0)
        }

        // Median over a five-frame neighbourhood of voiced frames
        val smooth = pitches.mapIndexed { index, value ->
            if (value == null) null else pitches
                .subList((index - 2).coerceAtLeast(0), (index + 3).coerceAtMost(pitches.size))
                .filterNotNull()
                .sorted()
                .let { it[it.size / 2] }
        }
        val voiced = smooth.count { it != null }
        require(voiced >= 5) { "未检测到稳定单音旋律，请在安静环境下清晰哼唱；不会生成猜测曲谱" }

        val project = ScoreProject(
            title = name.substringBeforeLast('.').take(70),
            bpm = bpm,
            subtitle = "哼唱旋律识别"
        )
        var start = 0.0
        var used = 0
        var barTicks = 0
        var index = 0
        // Consecutive frames with equal smoothed values, including runs of null, form one note or
        // rest.
        while (index < smooth.size) {
            val pitch = smooth[index]
            var end = index + 1
            while (end < smooth.size && smooth[end] == pitch) end++
            val seconds = (end - index) * hop / sampleRate.toDouble()
            start += seconds
            // Each run's end time, not its length, is snapped to the grid, so rounding errors do
            // not build up. For example, at bpm 120 an end at 0.5 s gives 480 ticks, and 480 / 120
            // = 4 grid steps, which is 480.
            val roundedTick = (bpm * start * 480.0 / 60.0 / grid).roundToInt() * grid
            var remaining = roundedTick - used
            // A run under 0.06 s (two frames), or one that adds no ticks after rounding, emits
            // nothing; its time is absorbed by the next run's rounded end.
            if (seconds >= 0.06 && remaining > 0) {
                while (remaining > 0) {
                    if (barTicks == project.expectedTicks()) {
                        project.bars += ScoreBar()
                        barTicks = 0
                    }
                    // A note that crosses a barline is split into pieces, each capped at the space
                    // left in the current bar.
                    val duration = minOf(remaining, project.expectedTicks() - barTicks)
                    project.bars.last().notes += ScoreNote(
                        degree = if (pitch == null) 0 else 1,
                        ticks = duration,
                    ).also { note -> pitch?.let { ScoreEditing.setPitch(note, it, "C") } }
                    barTicks += duration
                    used += duration
                    remaining -= duration
                }
            }
            index = end
        }
        project.sourceName = name
        // The project is validated after all bars are filled, so a failure surfaces before the
        // Result is returned.
        project.validate()
        return Result(project, voiced, smooth.size, confidence.filter { it > 0 }.average())
    }
}
