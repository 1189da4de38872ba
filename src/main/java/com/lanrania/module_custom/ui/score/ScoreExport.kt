/*
 * Pairs an exported file with its MIME type and page count.
 */
package com.lanrania.module_custom.ui.score

import java.io.File

data class ScoreExport(val file: File, val mime: String, val pages: Int = 0)
