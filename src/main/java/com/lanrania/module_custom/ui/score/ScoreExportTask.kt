/*
 * Tracks one export job as a mutable record: the project, format, content flags and options it was
 * created with, plus the status, progress, stage, result and error fields that change as it runs.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

data class ScoreExportTask(
    var id: String = UUID.randomUUID().toString(),
    var project: ScoreProject = ScoreProject(),
    var format: String = "PDF",
    var lyrics: Boolean = true,
    var chords: Boolean = true,
    var numbers: Boolean = true,
    var options: ScoreExportOptions = ScoreExportOptions(),
    var status: String = "queued",
    var result: String = "",
    var mime: String = "",
    var pages: Int = 0,
    var error: String = "",
    var time: Long = System.currentTimeMillis(),
    var progress: Int = 0,
    var stage: String = "等待",
    var runToken: String? = null
)
