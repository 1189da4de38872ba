package com.lanrania.module_custom.ui.score

internal data class ScoreSaveResult(val checkpointPending: Boolean = false)
