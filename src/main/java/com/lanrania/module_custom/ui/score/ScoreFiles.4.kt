/*
 * Serializes a ScoreProject into one MusicXML 4.0 score-partwise string in a single pass over a
 * StringBuilder. Output order is the header and identification, then the part list, then one part
 * element per score part, each holding a measure per bar. Each measure holds its attributes,
 * tempo, left barlines, notes and right barlines. Part ids P1, P2 and so on are derived from list
 * position in three separate loops over p.parts(): the metadata fields, score-part and part. Those
 * loops must keep the same order so the ids match. Drum instrument ids declared in the part list
 * are referenced again from the notes.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.Gson

object ScoreFiles {
    /**
     * The project is validated before anything is appended, so an exception from validate leaves
     * no partial document.
     */
    fun musicXml(p: ScoreProject): String = buildString {
        p.validate()

        // ====================================================================================
        //  1. 头部信息与元数据 (Header & Metadata)
        // ====================================================================================
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><score-partwise version=\"4.0\">")
        append("<work><work-title>${xmlEscape(p.title)}</work-title></work>")
        // A blank subtitle omits movement-title entirely rather than writing an empty element.
        if (p.subtitle.isNotBlank()) append("<movement-title>${xmlEscape(p.subtitle)}</movement-title>")

        val composer = xmlEscape(p.composer)
        val lyricist = xmlEscape(p.lyricist)
        val arranger = xmlEscape(p.arranger)
        // The tags are serialized to JSON and then XML-escaped, so the whole collection survives
        // as the text of one miscellaneous-field.
        val tags = Gson().toJson(p.tags)
        // Identification and miscellaneous are left open here because the per-part fields below
        // must be written inside them; both are closed after that loop.
        append(
            "<identification><creator type=\"composer\">$composer</creator><creator type=\"lyricist\">$lyricist</creator><creator type=\"arranger\">$arranger</creator><miscellaneous><miscellaneous-field name=\"score-maker-tags\">${xmlEscape(tags)}</miscellaneous-field>"
        )

        // 写入扩展元数据字段 (Custom Metadata)
        p.parts().forEachIndexed { index, part ->
            val i = index + 1
            // Each key becomes a field name suffixed with the 1-based part id, such as
            // score-maker-clef-P2 for the second part. Capo is converted to a string so every
            // value can pass through xmlEscape.
            val meta = mapOf(
                "notation" to part.notation,
                "instrument" to part.instrument,
                "tuning" to part.tuning,
                "capo" to part.capo.toString(),
                "clef" to part.clef,
                "layout" to ScoreSpanXml.encode(p, part)
            )
            meta.forEach { (k, v) ->
                append("<miscellaneous-field name=\"score-maker-$k-P$i\">${xmlEscape(v)}</miscellaneous-field>")
            }
        }
        append("</miscellaneous></identification>")

        // ====================================================================================
        //  2. 声部定义 (Part List)
        // ====================================================================================
        append("<part-list>")
        p.parts().forEachIndexed { index, part ->
            val i = index + 1
            append("<score-part id=\"P$i\"><part-name>${xmlEscape(part.name)}</part-name>")

            // 节奏谱特殊处理：定义打击乐器音轨
            if (part.notation == "节奏谱") {
                // Rests (degree 0) are skipped, and one note may yield several drum numbers.
                // distinct() makes each P$i-D$d instrument id declared only once per part.
                val drums = part.bars.flatMap { it.notes }.filter { it.degree > 0 }
                    .flatMap { ScorePerformance.drums(it) }.distinct()

                drums.forEach { d ->
                    val name = ScorePerformance.drumNames[d] ?: "GM $d"
                    append("<score-instrument id=\"P$i-D$d\"><instrument-name>${xmlEscape(name)}</instrument-name></score-instrument>")
                }
                drums.forEach { d ->
                    append("<midi-instrument id=\"P$i-D$d\"><midi-channel>10</midi-channel><midi-unpitched>${d + 1}</midi-unpitched></midi-instrument>")
                }
            }
            append("</score-part>")
        }
        append("</part-list>")

        // ====================================================================================
        //  3. 乐谱主体 (Part Body)
        // ====================================================================================
        p.parts().forEachIndexed { partIdx, part ->
            val partId = partIdx + 1
            append("<part id=\"P$partId\">")

            part.bars.forEachIndexed { barIdx, bar ->
                val measureNum = barIdx + 1
                // 弱起或跨小节时值的小节标记为 implicit
                val implicit = if ((barIdx == 0 && p.pickup) || bar.spanTicks > 0) " implicit=\"yes\"" else ""
                append("<measure number=\"$measureNum\"$implicit>")

                // A bar flagged breakBefore forces a new system to start with this measure.
                if (bar.breakBefore) append("<print new-system=\"yes\"/>")

                // ==========================================
                //  3.1 属性定义 (Attributes: Time, Key, Clef)
                // ==========================================
                val beats = bar.beats.takeIf { it > 0 } ?: p.beats
                val unit = bar.beatUnit.takeIf { it > 0 } ?: p.beatUnit
                // Maps the project key to circle-of-fifths position. Any key not in the map,
                // including minor or misspelled names, is written as 0 (C major).
                val keyFifths = mapOf(
                    "Cb" to -7,
                    "Gb" to -6,
                    "Db" to -5,
                    "Ab" to -4,
                    "Eb" to -3,
                    "Bb" to -2,
                    "C" to 0,
                    "G" to 1,
                    "D" to 2,
                    "A" to 3,
                    "E" to 4,
                    "B" to 5,
                    "F" to -1,
                    "F#" to 6,
                    "C#" to 7
                )[p.key] ?: 0

                // 判断乐谱类型与谱号
                val drumMode = part.notation == "节奏谱"
                val tabClef = listOf("吉他六线谱", "尤克里里四线谱", "贝司四线谱").contains(part.notation)
                val clef = part.clefAt(barIdx)

                // 处理调号与谱号符号
                val outputFifths = if (drumMode) 0 else keyFifths
                // Precedence is percussion, then TAB, then bass, with treble for everything else.
                val sign = if (drumMode) "percussion" else if (tabClef) "TAB" else if (clef == "bass") "F" else "G"
                val line = if (clef == "bass") 4 else 2

                // Attributes are repeated in every measure. Divisions of 480 per quarter match the
                // tick values used for duration and the 480-to-quarter entry of the type table
                // below.
                append("<attributes><divisions>480</divisions><key><fifths>$outputFifths</fifths></key><time><beats>$beats</beats><beat-type>$unit</beat-type></time><clef><sign>$sign</sign><line>$line</line></clef>")

                // TAB 谱的特殊定弦与变调夹设置
                if (tabClef) {
                    val strings = ScoreNotation.tuning(part.notation, part.tuning)
                    append("<staff-details><staff-lines>${strings.size}</staff-lines>")
                    // 映射开放弦音名 (Step/Octave)
                    strings.reversed().forEachIndexed { i, open ->
                        val line = i + 1
                        // Open strings are always spelled as in C major, independent of the
                        // project key.
                        val spelling = ScoreSpelling.pitch(open, "C") // 按 C 大调拼写
                        append("<staff-tuning line=\"$line\"><tuning-step>${spelling.step}</tuning-step><tuning-alter>${spelling.alter}</tuning-alter><tuning-octave>${spelling.octave}</tuning-octave></staff-tuning>")
                    }
                    append("<capo>${part.capo}</capo></staff-details>")
                }
                append("</attributes>")

                // ==========================================
                //  3.2 速度标记 (Tempo)
                // ==========================================
                if (barIdx == 0 || bar.bpm > 0) {
                    append("<direction><sound tempo=\"${bar.bpm.takeIf { it > 0 } ?: p.bpm}\"/></direction>")
                }
                bar.tempoChanges.forEach {
                    // Mid-bar tempo changes are written as separate directions, each placed at its
                    // own offset.
                    append("<direction><offset>${it.offset}</offset><sound tempo=\"${it.bpm}\"/></direction>")
                }

                // ==========================================
                //  3.3 重复记号与反复结尾 (Repeat / Ending) - 左侧
                // ==========================================
                if (bar.repeatStart) append("<barline location=\"left\"><repeat direction=\"forward\"/></barline>")
                // Multiple passes are joined as a list, so passes 1 and 2 give number "1,2".
                if (bar.endingPasses.isNotEmpty()) append("<barline location=\"left\"><ending number=\"${bar.endingPasses.joinToString(",")}\" type=\"start\"/></barline>")

                // 预计算符杠分组 (决定哪些音符由横梁相连)
                val beamGroups = ScoreEngraving.beamGroups(bar, 0, bar.notes.size, beats, unit)

                // ==========================================
                //  3.4 音符循环 (Notes)
                // ==========================================
                bar.notes.forEachIndexed { index, note ->
                    // 和弦符号 (Harmony)
                    if (note.chord.isNotBlank()) append(ScoreChords.xml(note))
                    // 文字记号 (Direction/Words)
                    if (note.mark.isNotBlank()) append("<direction><direction-type><words>${xmlEscape(note.mark)}</words></direction-type></direction>")

                    // 获取关联的线条 (Slur/Tie/Lyric) 与附件数据
                    val links = p.links.filter { it.start == note.id || it.end == note.id }
                    // Fret positions exist only for tablature parts; elsewhere positions stays
                    // null and the technical output skips them.
                    val positions = if (tabClef) ScoreNotation.positions(
                        note, p.key, part.notation, part.tuning, part.capo
                    ) else null
                    // The first element is the sounding main pitch, and every following element
                    // becomes a chord note after the main note.
                    val notes = if (drumMode) ScorePerformance.drums(note) else listOf(
                        note.midi(p.key)
                    ) + note.extraPitches

                    // Grace notes belonging before the note are written first; the call with true
                    // near the end writes those that follow it.
                    append(ScoreGraceXml.write(note, p.key))
                    // Velocity is scaled so 90 becomes 100, for example 72 gives 80.0.
                    append("<note dynamics=\"${(note.velocity * 100.0 / 90.0)}\">")

                    if (note.degree == 0) {
                        append("<rest/>") // 休止符
                    } else {
                        musicXmlPitch(drumMode, this, p, note, notes.first()) // 主音
                    }

                    append("<duration>${note.ticks}</duration>")

                    // Tie (连音线) 标记
                    links.filter { it.kind == "tie" }.forEach { tie ->
                        val type = if (tie.end == note.id) "stop" else "start"
                        append("<tie type=\"$type\"/>")
                    }

                    // References the drum instrument declared in the part list for this note's
                    // first drum number.
                    if (drumMode && note.degree > 0) append("<instrument id=\"P$partId-D${notes.first()}\"/>")

                    append("<voice>1</voice>")

                    // 时值类型 (Type) 与附点 (Dot)
                    val dots = ScoreRhythm.dots(note)
                    val base = ScoreRhythm.base(note)
                    // Only exact base values get a type. Any other base omits both type and dots,
                    // leaving duration alone to carry the length.
                    val type = mapOf(
                        60 to "32nd",
                        120 to "16th",
                        240 to "eighth",
                        480 to "quarter",
                        960 to "half",
                        1920 to "whole"
                    )[base]
                    if (type != null) {
                        append("<type>$type</type>")
                        repeat(dots) { append("<dot/>") }
                    }

                    // 还原记号 (Accidental)。仅在明确标记且拼写无升降时输出。
                    if (
                        note.degree > 0 &&
                        note.explicitNatural &&
                        ScoreSpelling.pitch(note.midi(p.key), p.key, note).alter == 0
                    ) {
                        append("<accidental>natural</accidental>")
                    }
                    append(ScoreXmlNotation.timeModification(note))

                    // 横梁 (Beam)
                    val group = beamGroups.firstOrNull { index in it }
                    if (group != null) {
                        val pos = group.indexOf(index)
                        // Each flag is one beam level. At each level, the neighbours in the same
                        // group decide whether the beam continues, begins, ends or becomes a hook.
                        val flagCount = ScorePerformance.flags(note)
                        repeat(flagCount) { i ->
                            val level = i + 1
                            // 判断该层横梁是 "连接前后" (continue) 还是 "钩子" (hook)
                            val hasPrev = group.getOrNull(pos - 1)
                                ?.let { ScorePerformance.flags(bar.notes[it]) > i } == true
                            val hasNext = group.getOrNull(pos + 1)
                                ?.let { ScorePerformance.flags(bar.notes[it]) > i } == true
                            val state = if (hasPrev && hasNext) "continue"
                            else if (hasNext) "begin"
                            else if (hasPrev) "end"
                            else if (pos == 0) "forward hook" else "backward hook"
                            append("<beam number=\"$level\">$state</beam>")
                        }
                    }

                    // ----------------------------------------
                    //  Notations (圆滑/技巧/装饰)
                    // ----------------------------------------
                    if (links.any { it.kind != "lyric" } || positions?.isNotEmpty() == true || note.technique.isNotBlank() || note.tuplet != null || note.rhythm != null || note.ornament != 0 || note.explicitNatural) {
                        append("<notations>")
                        append(ScoreXmlNotation.notations(note))
                        // The explicitNatural flag is also written as a custom marker, separate
                        // from the visible accidental.
                        if (note.explicitNatural) append("<other-notation type=\"single\">SSM-EXPLICIT-NATURAL</other-notation>")
                        musicXmlTechnical(positions, note, this, 0)

                        // 圆滑线 (Tie/Slur)
                        links.filter { it.kind != "lyric" }.forEach { link ->
                            val type = if (link.end == note.id) "stop" else "start"
                            // Slur numbers cycle through 1 to 16 by the link's position in the
                            // project list, so the link at index 17 uses number 2.
                            val linkNumber = p.links.indexOf(link) % 16 + 1
                            if (link.kind == "tie") {
                                // Ties produce the notated tied here, alongside the tie element
                                // written after duration.
                                append("<tied type=\"$type\"/>")
                            } else {
                                append("<slur type=\"$type\" number=\"$linkNumber\"/>")
                            }
                        }
                        append("</notations>")
                    }

                    // ----------------------------------------
                    //  Lyrics (歌词)
                    // ----------------------------------------
                    val verses = note.verses.toMutableMap()
                    // 单行歌词写入第一段
                    if (note.lyric.isBlank()) {
                        // A blank lyric replaces verse 1 only when a verse-1 lyric link touches
                        // the note, so the extend still has a lyric to sit in; otherwise verse 1
                        // from note.verses is kept. A non-blank lyric always overrides verse 1.
                        if (links.any { it.kind == "lyric" && (it.verse ?: 1) == 1 }) verses[1] =
                            note.lyric
                    } else verses[1] = note.lyric
                    // Any verse with a lyric link on this note gets at least an empty entry, so
                    // its extend is not lost.
                    links.filter { it.kind == "lyric" }
                        .forEach { verses.putIfAbsent(it.verse ?: 1, "") }

                    // Verses are emitted in ascending number order.
                    verses.toSortedMap().forEach { (number, text) ->
                        append("<lyric number=\"$number\"><text>${xmlEscape(text)}</text>")
                        // 歌词延长线 (Extend)
                        links.filter { it.kind == "lyric" && (it.verse ?: 1) == number }
                            .forEach { link ->
                                val type = if (link.end == note.id) "stop" else "start"
                                append("<extend type=\"$type\"/>")
                            }
                        append("</lyric>")
                    }

                    append("</note>")

                    // 处理和弦（同时发声的多个音）
                    if (note.degree > 0) notes.drop(1).forEachIndexed { chordIndex, midi ->
                        append("<note dynamics=\"${(note.velocity * 100.0 / 90.0)}\"><chord/>")
                        musicXmlPitch(drumMode, this, p, note, midi)
                        append("<duration>${note.ticks}</duration>")
                        if (drumMode) append("<instrument id=\"P$partId-D$midi\"/>")
                        append("<voice>1</voice>")
                        if (type != null) {
                            append("<type>$type</type>")
                            repeat(dots) { append("<dot/>") }
                        }
                        append(ScoreXmlNotation.timeModification(note))
                        // Positions are indexed in the same order as notes, so chord note
                        // chordIndex uses position chordIndex + 1.
                        if (positions?.getOrNull(chordIndex + 1) != null) {
                            append("<notations>")
                            musicXmlTechnical(positions, note, this, chordIndex + 1)
                            append("</notations>")
                        }
                        append("</note>")
                    }
                    append(ScoreGraceXml.write(note, p.key, true))
                }

                // ==========================================
                //  3.5 小节线与重复 - 右侧
                // ==========================================
                if (bar.endLine > 0 && !bar.repeatEnd) append("<barline location=\"right\"><bar-style>${if (bar.endLine == 1) "light-light" else "light-heavy"}</bar-style></barline>")
                // The ending closes as stop when this bar repeats back and as discontinue
                // otherwise.
                if (bar.endingPasses.isNotEmpty()) append("<barline location=\"right\"><ending number=\"${bar.endingPasses.joinToString(",")}\" type=\"${if (bar.repeatEnd) "stop" else "discontinue"}\"/></barline>")
                if (bar.repeatEnd) append("<barline location=\"right\"><repeat direction=\"backward\" times=\"${bar.repeatTimes}\"/></barline>")

                append("</measure>")
            }
            append("</part>")
        }
        append("</score-partwise>")
    }
}
