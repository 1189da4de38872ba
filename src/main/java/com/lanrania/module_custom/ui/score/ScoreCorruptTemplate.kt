/*
 * Pairs a template id with its raw file and a reason string.
 */
package com.lanrania.module_custom.ui.score

import java.io.File

data class ScoreCorruptTemplate(val id: String, val rawFile: File, val reason: String)
