package com.lanrania.module_custom.ui.score

/** 分段、逐声部音量/静音/独奏、预备拍数和统一播放延迟。 */
data class ScorePracticeOptions(var mode: String = "all", var startId: String = "", var endId: String = "", var countIn: Int = 0, var volumes: MutableMap<Int, Int> = mutableMapOf(), var muted: MutableSet<Int> = mutableSetOf(), var solo: MutableSet<Int> = mutableSetOf(), var latencyMs: Int = 0)
