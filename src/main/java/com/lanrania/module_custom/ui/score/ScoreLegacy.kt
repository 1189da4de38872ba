/*
 * Turns score JSON into ImportedScore parts and ScoreProject objects. Native JSON, recognised by
 * having both schema and bars, is read with Gson and reset to a single fresh part. A 2.9.x
 * partList project is converted instead: each distinct staff/voice pair of each part becomes one
 * ScoreProject, its measures become ScoreBars, and note times are rescaled from 1680 to 480 ticks
 * per quarter, while one shared warnings list collects everything that was lost or approximated.
 * combine then merges the parts into one project, and template runs an asset through decode and
 * combine.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import kotlin.math.roundToInt

object ScoreLegacy {
    /**
     * Maps a template key to its display name; linkedMapOf keeps the listed order, and template
     * uses getValue, so a key missing here throws.
     */
    val templates: LinkedHashMap<String, String> = linkedMapOf(
        "piano_jianpu" to "钢琴简谱", "piano" to "钢琴大谱表", "guitar" to "吉他独奏",
        "ukulele" to "尤克里里独奏", "vocal" to "声乐简谱", "guzheng_single" to "古筝单谱",
        "guzheng" to "古筝双谱", "drum" to "架子鼓节奏谱", "bass_stave" to "电贝司五线谱",
        "bass_tab4" to "电贝司四线谱", "guitar_vocal" to "吉他 + 声乐", "ukulele_vocal" to "尤克里里 + 声乐",
        "piano_vocal" to "钢琴 + 声乐", "piano_violin" to "钢琴 + 小提琴", "guzheng_piano" to "古筝 + 钢琴",
        "piano_piano" to "双钢琴", "vocal_vocal" to "二重唱", "violin" to "小提琴独奏"
    )
    /**
     * The asset is opened and decoded before getValue runs, so a missing asset fails first; the
     * apply runs after combine, so it overrides the sourceName that combine copied from the file
     * name.
     */
    fun template(context: Context,key: String)=decode(context.assets.open("score_templates/$key.json").use{it.readBytes()},"$key.json").let{ combine(it).apply{ title="未命名作品"; template=templates.getValue(key); sourceName="" } }


    /**
     * Missing, JsonNull, object and array values all yield the fallback.
     */
    private fun JsonObject.str(key: String, fallback: String = "") = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: fallback
    /**
     * Reads through the string form and rounds, so both 3 and "2.6" are accepted (the second gives
     * 3); non-numeric text gives the fallback.
     */
    private fun JsonObject.intOf(key: String, fallback: Int = 0) = str(key).toDoubleOrNull()?.roundToInt() ?: fallback
    private fun JsonObject.obj(key: String) = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    /**
     * Non-object elements are silently dropped.
     */
    private fun JsonObject.array(key: String) = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject } ?: emptyList()
    // 历史工程以 1680 tick 为四分音符，换算为 480 tick
    private fun Int.ticks(warnings: MutableList<String>): Int {
        require(this >= 0)
        // 420 gives 420*480/1680 = 120 exactly; 100 gives 28.57, which triggers the warning and is
        // rounded to 29.
        if (this * 480L % 1680L != 0L) warnings += "非整数 tick 按最近整数转换"
        return (this * 480.0 / 1680).roundToInt()
    }
    /**
     * Named note values map to their denominators; otherwise a numeric string is used, and
     * anything else falls back to 4.
     */
    private fun units(value: String) = mapOf("Whole" to 1, "Half" to 2, "Quarter" to 4, "8th" to 8, "16th" to 16)[value] ?: value.toIntOrNull() ?: 4

    fun decode(bytes: ByteArray, name: String): ImportedScore {
        // asJsonObject throws IllegalStateException when the top-level JSON is not an object.
        val root = JsonParser().parse(bytes.toString(Charsets.UTF_8)).asJsonObject
        // Native projects get a new random id and cleared trash, source and reference-image
        // fields, and are validated before being returned as their only part.
        if (root.has("schema") && root.has("bars")) return ImportedScore(
            name, listOf(Gson().fromJson(root, ScoreProject::class.java).apply { id = UUID.randomUUID().toString(); trashed=false; trashedAt=0; sourceName=""; referenceImage="";validate() }.let { it.partName to it }),
            listOf("原生工程恢复全部谱面参数；文件路径和参考图不随 JSON 跨设备迁移。")
        )
        // Throws IllegalArgumentException for anything other than a 2.9.x project with a non-empty
        // partList.
        require(root.str("version").startsWith("2.9.") && root.array("partList").isNotEmpty()) { "暂只兼容已验证的 2.9.x partList 工程和本应用原生 JSON" }
        val warnings = mutableListOf("历史工程转换：四分音符 1680 → 480 tick；保留原文件，未识别字段不作为已恢复功能。")
        val result = mutableListOf<Pair<String, ScoreProject>>()
        root.array("partList").forEach partLoop@{ part ->
            require(part.array("measures").size in 1..1000)
            val instrument = part.obj("partInstrument")
            val label = instrument.str("displayName", part.str("name", "声部"))
            val drumset = instrument.array("drumsetList").associate { it.intOf("id") to it.intOf("pitch") }
            // Pairs appear in first-seen order across all measures; a part with no notes still
            // yields the single voice (1, 1).
            val voices = part.array("measures").flatMap { m -> m.array("notes").toList() }.map { it.intOf("staff",1) to it.intOf("voice",1) }.distinct().ifEmpty{listOf(1 to 1)}
            voices.forEach voiceLoop@{ (staff,voice) ->
                if(result.size>=8)throw IllegalArgumentException("迁移超过 8 个声部，请拆分原工程")
                val info = part.array("staffInfoList").firstOrNull { it.intOf("staffId") == staff }
                // Drumset overrides everything; otherwise the staff's own scoreType is used when
                // staffInfoList lists this staff, and the part-level scoreShowType is used when it
                // does not.
                val type = if(instrument.str("instrument")=="drumset")"节奏谱" else when(if(info==null)part.str("scoreShowType") else info.str("scoreType")){"tab","tab6"->"吉他六线谱";"tab4"->if(instrument.str("instrument")=="ukulele")"尤克里里四线谱" else "贝司四线谱";"stave"->"五线谱";else->if(instrument.str("instrument")=="guzheng")"古筝简谱" else "简谱"}
                val first = part.array("measures").first(); val firstKey = first.array("keys").firstOrNull()?.str("key","C") ?: "C"
                require(firstKey in ScoreEngraving.fifths){"暂不兼容历史调号 $firstKey"}
                // The hand/staff suffix is added only when the part has several voices: staff 1 is
                // right hand, staff 2 left hand, and others are numbered. Tempo is clamped to
                // 20..300.
                val pending = ScoreProject(title=(root.str("title", name.substringBeforeLast('.'))).take(80),key=firstKey,partName=label+(if(voices.size>1)" · "+(if(staff==2)"左手"else if(staff!=1)"谱表 $staff"else"右手")+" / "+voice else ""),beats=first.intOf("beats",4),beatUnit=units(first.str("beat-type","Quarter")),bpm=first.obj("metronome").intOf("perMinute",root.intOf("firstTempo",80)).coerceIn(20,300),instrument=when(instrument.str("instrument")){"guitar","ukulele","bass"->"吉他采样";"guzheng"->"古筝";"drumset"->"鼓组";else->"钢琴"},bars=mutableListOf()).apply{notation=type}
                val idMap = mutableMapOf<Int,String>()
                // Time signature and key carry forward, so a measure lacking these fields inherits
                // the previous measure's values.
                var beats = pending.beats; var beatUnit = pending.beatUnit; var key = firstKey
                part.array("measures").forEachIndexed measureLoop@{ index,m ->
                    beats = m.intOf("beats",beats); beatUnit = units(m.str("beat-type",beatUnit.toString()))
                    key = m.array("keys").firstOrNull()?.str("key",key) ?: key
                    // Degrees are resolved with the current key, but setPitch below always uses
                    // the first key, so a key change only produces a warning.
                    require(key in ScoreEngraving.fifths); if(key!=firstKey)warnings+="中途调号按实际音高转换为 $firstKey 调"
                    val bar = ScoreBar(beats=beats,beatUnit=beatUnit); pending.bars.add(bar)
                    // Only the first clef on this staff counts: "Bass" gives bass and any other
                    // value gives treble.
                    m.array("clefs").filter{it.intOf("staff",1)==staff}.let{clefs->clefs.firstOrNull()?.let{bar.clef=if(it.str("clef")=="Bass")"bass" else "treble"};if(clefs.any{it.intOf("relativeDuration",0)>0})warnings+="小节中途谱号变化按小节起点显示"}
                    // The single metronome object is a fallback and is used only if it carries
                    // perMinute.
                    var changes = m.array("metronomeList"); if(changes.isEmpty()) changes=listOf(m.obj("metronome")).filter{it.has("perMinute")}
                    // Offset 0 sets the bar's tempo; any other offset becomes a tempo change at
                    // the converted tick.
                    changes.forEach{val at=it.intOf("offset").ticks(warnings);val v=it.intOf("perMinute",pending.bpm).coerceIn(20,300); if(at==0) bar.bpm=v else bar.tempoChanges += ScoreTempoChange(at,v)}
                    m.array("notes").filter{it.intOf("staff",1)==staff&&it.intOf("voice",1)==voice}.sortedBy{it.intOf("refPos")}.forEach noteLoop@{ n ->
                        val at = n.intOf("refPos").ticks(warnings); val len = n.intOf("duration").ticks(warnings)
                        // Notes must not overlap: with 480 ticks used and a note at 960, a
                        // 480-tick rest is inserted in the next line.
                        val used = bar.notes.sumBy{it.ticks}; require(len>0&&at>=used){"第 ${index+1} 小节：零时值/重叠声部需在源软件拆分"}
                        if(at>used)bar.notes.add(ScoreNote(0,ticks=at-used)); val pitches=n.array("pitchList"); val rest=n.str("rest")=="true"
                        require(rest||pitches.isNotEmpty()){"第 ${index+1} 小节：缺少音高"}
                        // Velocity is 90 % of the measure percentage, so 100 gives 90, clamped to
                        // 1..127.
                        val note=ScoreNote(if(rest)0 else 1,ticks=len,velocity=(m.intOf("velocity-pct",100)*.9).roundToInt().coerceIn(1,127))
                        when{rest->{}
                        // Each drumId resolves through the part's drumsetList id-to-pitch map; an
                        // unknown id throws IllegalStateException.
                        type=="节奏谱"->note.drums=pitches.map{drumset[it.intOf("drumId")]?:throw IllegalStateException("鼓乐器映射缺失")}.distinct().toMutableList()
                        else->{pitches.map{p->if(p.has("number")){val d=ScoreNote(p.intOf("number"),p.intOf("octave"),p.intOf("alter"));require(d.degree in 1..7);d.midi(key)}else checkNotNull(Regex("([A-G])([#b]?)(-?\\d+)").matchEntire(p.str("pitch"))){"无法解析历史音高"}.let{mapOf("C" to 0,"D" to 2,"E" to 4,"F" to 5,"G" to 7,"A" to 9,"B" to 11).getValue(it.groupValues[1])+(it.groupValues[3].toInt()+1)*12+if(it.groupValues[2]=="#")1 else if(it.groupValues[2]=="b")-1 else 0}}.let{ScoreEditing.setPitch(note,it.first(),pending.key);note.extraPitches=it.drop(1).toMutableList()};if(pitches.all{it.has("fret")&&it.intOf("fret")>=0&&it.intOf("string")>0}){note.fingering=pitches.joinToString(","){"${it.intOf("string")}:${it.intOf("fret")}"};if(ScoreNotation.positions(note,firstKey,type)==null){note.fingering="";warnings+="历史弦品与标准调弦不符，按音高重新分配"}} } }
                        n.takeIf{it.has("timeMod")}?.obj("timeMod")?.let{t->
                            val unit=mapOf("32nd" to 60,"16th" to 120,"8th" to 240,"Quarter" to 480,"Half" to 960,"Whole" to 1920)[n.str("type")]; val dot=n.intOf("dot",0); val prev=bar.notes.lastOrNull()?.tuplet; val actual=t.intOf("actualUnit");val normal=t.intOf("normalUnit"); val tupletCount=if(t.has("tupletList"))(t["tupletList"] as? JsonArray)?.size()?:0 else 0; if(ScoreTuplets.ratios[actual]==normal && unit!=null && dot in 0..2 && tupletCount<=1){ val continued=t.str("tuplet")!="start"&&prev?.let{it.index<actual-1&&it.actual==actual&&it.normal==normal&&it.base==unit&&it.dots==dot}==true;note.tuplet=ScoreTuplet(if(continued)prev!!.group else UUID.randomUUID().toString(),actual,normal,unit,dot,if(continued)prev!!.index+1 else 0)} else warnings += "第 ${index+1} 小节：历史多连音写法暂不支持，实际时值保留" }
                        (n.keySet()-setOf("id","pitchList","rest","measureRest","type","stem","beam","voice","staff","refPos","duration","dot","timeMod")).takeIf{it.isNotEmpty()}?.let{warnings+="音符附加字段需核对：${it.sorted().joinToString()}"}
                        // idMap records each source note id against the id of the new note.
                        bar.notes.add(note); idMap[n.intOf("id")]=note.id
                    }
                    // 6720 is a whole note in source ticks, so 3/4 gives 5040 and then 1440. A
                    // trailing rest fills the bar, and a bar shorter than its expected length gets
                    // spanTicks, as for a pickup.
                    val length=m.intOf("durationMax",beats*6720/beatUnit).ticks(warnings); val filled=bar.notes.sumBy{it.ticks}; if(filled<length)bar.notes.add(ScoreNote(0,ticks=length-filled)); if(length in 1 until pending.expectedTicks(index)) bar.spanTicks=length
                    ScoreXmlNotation.sanitize(bar,warnings,"${pending.partName} 第 ${index+1} 小节")
                }
                // The project clef comes from the first bar, with treble when that bar has none.
                pending.clef=pending.bars.first().clef.ifBlank{"treble"}
                // Only non-empty modifier arrays are reported.
                part.obj("modifier").entrySet().filter{it.value.isJsonArray&&it.value.asJsonArray.size()>0}.forEach{warnings+="$label 的 ${it.key} 需人工校对，原字段保留在源文件"}
                pending.validate(); result+=pending.partName to pending
            }
        }
        // Duplicate warnings are removed, keeping first occurrences in order.
        return ImportedScore(name,result,warnings.distinct())
    }
    fun combine(result: ImportedScore) = result.parts.first().second.snapshot().apply {
        // The first part's snapshot is the base. Later parts append their parts and links, their
        // tupletLayouts are merged in (a later key overwrites an earlier one), and staffGroups are
        // deduplicated by partIds.
        result.parts.drop(1).forEach{val p=it.second.snapshot();otherParts.addAll(p.parts());links.addAll(p.links);p.tupletLayouts?.let{ if(tupletLayouts==null) tupletLayouts=linkedMapOf(); tupletLayouts!!.putAll(it) };p.staffGroups?.let{ staffGroups = ((staffGroups ?: emptyList())+it).distinctBy{g->g.partIds}.toMutableList() } }
        // The import report is the warnings joined by newlines; all parts are shown when more than
        // one was merged.
        id=UUID.randomUUID().toString(); sourceName=result.sourcePath; importReport=result.warnings.joinToString("\n"); showAllParts=otherParts.isNotEmpty(); validate()
    }
}
