/*
 * Pairs a bar number with a note number as a value key.
 */
package com.lanrania.module_custom.ui.score

data class NoteAddress(val bar: Int, val note: Int)
