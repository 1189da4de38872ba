/*
 * Deep-copy helpers for notes and bar lists, so that edits to a copy do not change the source's
 * collections. With freshId, a note copy gets a new random UUID.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

fun ScoreNote.deepCopy(freshId: Boolean = false) = this.copy(id = if (freshId) UUID.randomUUID().toString() else id, verses = verses.toMutableMap(), extraPitches = extraPitches.toMutableList(), drums = drums.toMutableList(), graces = graces.map { it.copy(extraPitches = it.extraPitches?.toList()) }.toMutableList(), rhythm = rhythm?.copy(layers = rhythm!!.layers.toList()))
/**
 * Notes inside the bars keep their ids, because deepCopy is called without freshId.
 */
fun List<ScoreBar>.deepCopy(): MutableList<ScoreBar> = map { b -> b.copy(notes = b.notes.map { it.deepCopy() }.toMutableList(), endingPasses = b.endingPasses.toList(), tempoChanges = b.tempoChanges.toList()) }.toMutableList()
