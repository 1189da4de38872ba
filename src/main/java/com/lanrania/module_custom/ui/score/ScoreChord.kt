/*
 * Holds a chord's root, quality, bass and degree changes, builds its display label and checks that
 * the fields are in range.
 */
package com.lanrania.module_custom.ui.score

data class ScoreChord(
    val root: String = "C",
    val alter: Int = 0,
    val kind: String = "major",
    val bass: String = "",
    val bassAlter: Int = 0,
    val degrees: List<ChordDegree> = emptyList(),
    val original: String = ""
) {
    fun label(): String {
        val rootText = root + ScoreChords.accidental(alter)
        // A kind missing from ScoreChords.suffixes, such as "other", falls back to the original
        // text.
        val kindText = ScoreChords.suffixes[kind] ?: original
        val extensions = if (degrees.isEmpty()) "" else degrees.joinToString(",", "(", ")") {
            // A subtracted degree is prefixed with "no", and only an unaltered add gets "add". So
            // add 9 gives add9, and several degrees join as (a,b).
            val prefix = if (it.type == "subtract") "no" else if (it.type == "add" && it.alter == 0) "add" else ""
            prefix + ScoreChords.accidental(it.alter) + it.value
        }
        val bassText = if (bass.isBlank()) "" else "/" + bass + ScoreChords.accidental(bassAlter)
        return rootText + kindText + extensions + bassText
    }

    /**
     * The first rule that fails throws IllegalArgumentException. At most 12 degrees are allowed,
     * each with a value from 1 to 13.
     */
    fun validate() {
        val names = listOf("A", "B", "C", "D", "E", "F", "G")
        require(root in names && alter in -2..2)
        require((bass.isEmpty() || bass in names) && bassAlter in -2..2)
        require(kind in ScoreChords.suffixes || kind == "other") { "和弦性质无效" }
        require(degrees.size <= 12 && degrees.all {
            it.value in 1..13 && it.alter in -2..2 && it.type in listOf("add", "alter", "subtract")
        }) { "扩展音无效" }
    }
}
