/*
 * Holds media audio focus for score playback and reacts when it is lost. A full or transient loss,
 * or output becoming noisy, calls pause; a duckable loss calls volume(0.2), and regaining focus
 * restores volume(1). Construction registers the noisy receiver on the application context.
 * request returns whether focus was granted, and close unregisters the receiver and abandons
 * focus, so every instance needs closing.
 */
package com.lanrania.module_custom.ui.score

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

class ScoreAudioFocus(context: Context, private val pause: () -> Unit, private val volume: (Float) -> Unit) : AutoCloseable {
    /**
     * The receiver is registered and unregistered on this same application context.
     */
    private val context = context.applicationContext
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val listener = AudioManager.OnAudioFocusChangeListener { change -> when (change) {
        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pause()
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> volume(.2f)
        AudioManager.AUDIOFOCUS_GAIN -> volume(1f)
    } }
    /**
     * Built only on API 26+, where focus goes through AudioFocusRequest; older versions use the
     * listener with STREAM_MUSIC, which is why the !! appears only on the 26+ branches.
     */
    private val request = if (Build.VERSION.SDK_INT >= 26) AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setOnAudioFocusChangeListener(listener).build() else null
    private val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent?) { if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pause() } }
    init { ContextCompat.registerReceiver(this.context, receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED) }
    fun request(): Boolean = if (Build.VERSION.SDK_INT >= 26) manager.requestAudioFocus(request!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    else manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    /**
     * runCatching keeps a repeated close from throwing on unregister; focus is abandoned through
     * the same API-level branch used to request it.
     */
    override fun close() { runCatching { context.unregisterReceiver(receiver) }; if (Build.VERSION.SDK_INT >= 26) manager.abandonAudioFocusRequest(request!!) else manager.abandonAudioFocus(listener) }
}
