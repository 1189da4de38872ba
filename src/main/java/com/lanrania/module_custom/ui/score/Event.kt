/*
 * Describes a note from start to end with a pitch and channel; velocity defaults to 90.
 */
package com.lanrania.module_custom.ui.score

data class Event(val start: Int, val end: Int, val pitch: Int, val channel: Int, val velocity: Int = 90, val extras: List<Int> = emptyList())
