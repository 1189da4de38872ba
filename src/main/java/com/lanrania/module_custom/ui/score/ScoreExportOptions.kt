package com.lanrania.module_custom.ui.score

import android.graphics.Color

data class ScoreExportOptions(
    val firstBar: Int = 0,
    val lastBar: Int = 999,
    val pageWidth: Int = 595,
    val pageHeight: Int = 842,
    val margin: Int = 30,
    val allParts: Boolean = true,
    val fullScore: Boolean = true,
    val pageNumbers: Boolean = true,
    val title: Boolean = true,
    val authors: Boolean = true,
    val tempo: Boolean = true,
    val copyright: String = "",
    val imageWidth: Int = 1080,
    val imageBackground: Int = Color.WHITE
)
