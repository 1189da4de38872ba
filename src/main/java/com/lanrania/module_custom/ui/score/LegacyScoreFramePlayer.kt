/*
 * Plays mono 16-bit PCM held in memory through a static-mode AudioTrack and reports a position in
 * milliseconds across pause, seek and loop. start(), pause() and seekTo() keep seekBase,
 * renderedOrigin and pausedPosition in step, so currentPosition can turn the native play head into
 * milliseconds. A non-null pausedPosition means the track is stopped, and that value is returned
 * as is. release() frees the track, so no call may follow it.
 */
package com.lanrania.module_custom.ui.score

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.File

/** 播放旧版 WAV 文件（跳过 44 字节文件头的单声道 16 位 PCM）。 */
class LegacyScoreFramePlayer(file: File) {
    private val frames: Int
    val duration: Int
    private val track: AudioTrack
    private var seekBase = 0
    private var renderedOrigin = 0L
    /**
     * Starts at 0, so the first start() seeks to frame 0; it is null while playing.
     */
    private var pausedPosition: Int? = 0

    var isLooping: Boolean = false
        set(value) {
            // AudioTrack refuses loop points while playing, so a playing track pauses around them.
            val playing = isPlaying
            pause()
            field = value
            // 循环次数 -1 表示无限循环
            track.setLoopPoints(0, frames, if (value) -1 else 0)
            if (playing) start()
        }

    init {
        val bytes = file.inputStream().use { it.readBytes() }
        require(bytes.size > 44)
        // Each frame is two bytes, so a 44,144-byte file has 22,050 frames, which gives a duration
        // of 1000 ms.
        frames = (bytes.size - 44) / 2
        duration = (frames.toLong() * 1000L / SAMPLE_RATE).toInt()
        // 使用固定 buffer 的静态模式，才能设置 AudioTrack loop。
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(bytes.size - 44)
            .build()
        require(track.state == AudioTrack.STATE_INITIALIZED || track.state == AudioTrack.STATE_NO_STATIC_DATA)
        check(track.write(bytes, 44, bytes.size - 44) == bytes.size - 44)
    }

    val currentPosition: Int
        get() = pausedPosition ?: run {
            // 原生播放头是 32 位无符号递增值；归零说明 AudioTrack 正在重播静态数据。
            val head = track.playbackHeadPosition.toLong() and 0xffff_ffffL
            // The replay starts from frame 0, so the seek offset no longer applies.
            if (head < renderedOrigin) { renderedOrigin = 0L; seekBase = 0 }
            val absoluteFrame = seekBase + head - renderedOrigin
            // Looping example: seekBase 100 and 22,100 frames since the origin give 22,200 %
            // 22,050 = 150, which is reported as 6 ms. Without looping, the frame stops at the
            // last one.
            val boundedFrame = if (isLooping) absoluteFrame % frames else absoluteFrame.coerceAtMost(frames.toLong())
            (boundedFrame * 1000L / SAMPLE_RATE).toInt()
        }
    val isPlaying: Boolean get() = track.playState == AudioTrack.PLAYSTATE_PLAYING
    fun start() {
        pausedPosition?.let { position ->
            seekBase = (position.toLong() * SAMPLE_RATE / 1000L).toInt().coerceIn(0, frames - 1)
            check(track.setPlaybackHeadPosition(seekBase) == AudioTrack.SUCCESS)
            // Later reads count only the frames rendered after this point.
            renderedOrigin = track.playbackHeadPosition.toLong() and 0xffff_ffffL
        }
        pausedPosition = null
        track.play()
    }
    fun pause() {
        if (isPlaying) {
            // This is read while pausedPosition is still null, so the live head is used.
            val position = currentPosition
            track.pause()
            pausedPosition = position
        }
    }
    fun seekTo(ms: Int) {
        val playing = isPlaying
        track.pause()
        // The frame is clamped to the last one, so 2000 ms on a 1000 ms file seeks to frame
        // 22,049.
        seekBase = (ms.toLong() * SAMPLE_RATE / 1000L).toInt().coerceIn(0, frames - 1)
        check(track.setPlaybackHeadPosition(seekBase) == AudioTrack.SUCCESS)
        renderedOrigin = track.playbackHeadPosition.toLong() and 0xffff_ffffL
        pausedPosition = (seekBase.toLong() * 1000L / SAMPLE_RATE).toInt()
        if (playing) start()
    }
    fun release() {
        track.pause()
        track.flush()
        track.release()
    }

    private companion object {
        const val SAMPLE_RATE = 22_050
    }
}
