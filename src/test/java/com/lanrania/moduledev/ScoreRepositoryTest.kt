/*
 * Saves a two-bar project through ScoreRepository and checks that scan() finds it again. The
 * title, note degrees, a non-default tick length and an octave must survive the round trip.
 */
package com.lanrania.moduledev

import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreNote
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import org.junit.Assert.assertEquals
import org.junit.Test

class ScoreRepositoryTest : AppTest() {
    @Test
    fun savedWorkComesBackFromScanWithItsBarsAndNotes() {
        val repository = ScoreRepository(context)
        val project = ScoreProject(title = "小星星")
        project.bars = mutableListOf(
            ScoreBar(notes = mutableListOf(ScoreNote(degree = 1), ScoreNote(degree = 5, ticks = 240), ScoreNote(degree = 0))),
            ScoreBar(notes = mutableListOf(ScoreNote(degree = 6, octave = 1)))
        )
        repository.save(project)

        // single() fails unless scan() yields exactly one work.
        val scanned = repository.scan().projects.single()
        assertEquals("小星星", scanned.title)
        assertEquals(listOf(listOf(1, 5, 0), listOf(6)), scanned.bars.map { bar -> bar.notes.map { it.degree } })
        assertEquals(240, scanned.bars[0].notes[1].ticks)
        assertEquals(1, scanned.bars[1].notes[0].octave)
    }
}
