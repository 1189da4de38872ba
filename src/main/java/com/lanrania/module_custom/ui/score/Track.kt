/*
 * Names a track and holds its events, an end value, and lyrics and chords keyed by int.
 */
package com.lanrania.module_custom.ui.score

data class Track(
    val name: String,
    val events: List<Event>,
    val end: Int,
    val lyrics: Map<Int, String>,
    val chords: Map<Int, String>
)
