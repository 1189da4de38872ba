package com.lanrania.module_custom.ui.score

/** ratio表示一组actual个音符只占正常normal个音符的时值，例如三连音为3:2。 */
data class ScoreRatio(val group: String = "", val actual: Int = 3, val normal: Int = 2, val index: Int = 0, val count: Int = 3)
