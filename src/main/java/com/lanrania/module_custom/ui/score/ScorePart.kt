/*
 * Holds one part of a score, with its bars, instrument, notation, lyric drafts and guitar tuning
 * or capo. `clefAt` finds the clef in effect at a bar. It checks bars 0 through that bar and takes
 * the last non-blank clef.
 */
package com.lanrania.module_custom.ui.score

/**
 * If bar 1 sets "bass", `clefAt(3)` gives "bass". `clefAt(0)` on a blank bar gives the part's
 * default clef.
 */
data class ScorePart(
    var name: String = "声部",
    var instrument: String = "钢琴",
    var bars: MutableList<ScoreBar> = mutableListOf(ScoreBar()),
    var notation: String = "简谱",
    // 本声部的歌词草稿
    var lyricsDraft: String = "",
    // 按序号存放的歌词草稿
    var lyricDrafts: MutableMap<Int, String> = mutableMapOf(),
    // 待填入的歌词
    var pendingLyrics: MutableList<PendingLyric> = mutableListOf(),
    // 声部默认谱号（默认 treble）
    var clef: String = "treble",
    // 吉他调弦
    var tuning: String = "",
    // 吉他变调夹：夹在第几品（0=无）
    var capo: Int = 0,
    // 编辑器内多段歌词；可为 null
    var lyricLines: MutableList<ScoreLyricLine>? = null,
    // 本声部的 id（可为 null）
    var partId: String? = null,
) {
    /** 该小节生效的谱号（最近一个设了谱号的小节；否则声部默认） */
    fun clefAt(bar: Int): String =
        bars.take(bar + 1).lastOrNull { it.clef.isNotBlank() }?.clef ?: clef
}
