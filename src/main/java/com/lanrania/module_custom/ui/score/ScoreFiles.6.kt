/*
 * Converts a Standard MIDI File into editable score projects: it parses the header and each track
 * chunk, then regroups each track's notes into voices and lays each voice out as bars. Tempo and
 * time-signature maps are collected from every track and shared by all voices, keyed by ticks
 * converted through readMidiTicks. Each voice becomes one ScoreProject filled through prepareBar
 * and addBarEvent, which share the position and lastEnd counters. Problems that are not fatal are
 * collected as warnings, and structural errors throw through require.
 */
package com.lanrania.module_custom.ui.score

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * Stateless holder; readMidi keeps all its parsing state in locals, so nothing carries over
 * between calls.
 */
object ScoreFiles {
    /**
     * One finished note, with start and end already converted through readMidiTicks; extras holds
     * the other pitches of a merged drum hit.
     */
    private data class ReadMidiEvent(
        val start: Int,
        val end: Int,
        val pitch: Int,
        val channel: Int,
        val velocity: Int,
        val extras: List<Int> = emptyList()
    )

    /**
     * One parsed track: its notes sorted by start, its converted end tick, and lyric and chord
     * text keyed by converted tick.
     */
    private data class ReadMidiTrack(val name: String, val events: List<ReadMidiEvent>, val end: Int, val lyrics: Map<Int, String>, val chords: Map<Int, String>)

    /**
     * Returns one project per voice, named after the file name without its extension; throws
     * IllegalArgumentException on malformed or unsupported input.
     */
    private fun readMidi(bytes: ByteArray, name: String): ImportedScore {
        val data = DataInputStream(ByteArrayInputStream(bytes))
        /**
         * Expects the standard MIDI header chunk id followed by a header length of exactly 6.
         */
        require(data.readInt() == 0x4D546864 && data.readInt() == 6) { "MIDI 头无效" }
        val format = data.readUnsignedShort()
        require(format in 0..1) { "不支持 MIDI 格式 2" }
        val trackCount = data.readUnsignedShort()
        val division = data.readUnsignedShort()
        /**
         * A division with the high bit set is SMPTE timing, which falls outside 1..0x7FFF and is
         * rejected.
         */
        require(trackCount in 1..128 && division in 1..0x7FFF) { "MIDI 轨数或 SMPTE 时间格式不支持" }

        var absTick = 0
        /**
         * Tick 0 defaults to 80 BPM and 4/4, so the later lookups at key 0 always find a value.
         */
        val tempoMap = TreeMap(mapOf(0 to 80))
        val timeSigMap = TreeMap(mapOf(0 to (4 to 4)))
        val tracks = mutableListOf<ReadMidiTrack>()
        val warnings = mutableListOf<String>()
        repeat(trackCount) { trackIndex ->
            require(data.readInt() == 0x4D54726B)
            val chunkLen = data.readInt()
            // A chunk is capped at 8 MiB and must fit in the bytes left, so a bad length fails
            // before the buffer is allocated.
            require(chunkLen in 0..8 * 1024 * 1024 && chunkLen <= data.available())
            val chunk = ByteArray(chunkLen)
            data.readFully(chunk)
            val stream = DataInputStream(ByteArrayInputStream(chunk))
            // Delta times restart with each track, while the tempo and time-signature maps keep
            // gathering across tracks.
            absTick = 0
            var running = 0
            var trackName = "轨道 ${trackIndex + 1}"
            val active = mutableMapOf<Int, Pair<Int, Int>>()
            val events = mutableListOf<ReadMidiEvent>()
            val lyrics = mutableMapOf<Int, String>()
            val chords = mutableMapOf<Int, String>()
            while (stream.available() > 0) {
                val delta = readMidiVlq(stream)
                // The total is checked as a Long before it is added, so absTick cannot overflow
                // Int.
                require(absTick + delta.toLong() <= 100_000_000)
                absTick += delta
                var status = stream.readUnsignedByte()
                var firstData: Int? = null
                // 数据字节沿用上一个通道状态（running status）
                if (status < 0x80) { firstData = status; status = running }
                else if (status < 0xF0) running = status
                when (status) {
                    0xFF -> {
                        val type = stream.readUnsignedByte()
                        val metaLen = readMidiVlq(stream)
                        require(metaLen <= stream.available())
                        val meta = ByteArray(metaLen)
                        stream.readFully(meta)
                        when (type) {
                            0x03 -> trackName = meta.toString(Charsets.UTF_8).take(80)
                            0x05 -> lyrics[readMidiTicks(division, absTick)] = meta.toString(Charsets.UTF_8).take(200)
                            0x06 -> meta.toString(Charsets.UTF_8).takeIf { it.startsWith("CHORD:") }
                                ?.also { chords[readMidiTicks(division, absTick)] = it.removePrefix("CHORD:").take(80) }
                            0x51 -> if (metaLen == 3) {
                                val microsecondsPerQuarter =
                                    ((meta[0].toInt() and 255) shl 16) or
                                        ((meta[1].toInt() and 255) shl 8) or (meta[2].toInt() and 255)
                                require(microsecondsPerQuarter > 0)
                                // For example, 500000 microseconds per quarter gives 60000000 /
                                // 500000 = 120 BPM, and the result is clamped to 20..300.
                                tempoMap[readMidiTicks(division, absTick)] =
                                    (60_000_000 / microsecondsPerQuarter).coerceIn(20, 300)
                            }
                            0x58 -> if (metaLen >= 2) {
                                val power = meta[1].toInt() and 255; require(power in 1..4)
                                val numerator = meta[0].toInt() and 255; require(numerator in 1..12)
                                // The denominator is stored as a power of two, so numerator 6 with
                                // power 3 becomes 6/8.
                                timeSigMap[readMidiTicks(division, absTick)] = (numerator to (1 shl power))
                            }
                        }
                    }
                    0xF0, 0xF7 -> {
                        // Clearing running makes a data byte after a sysex fail the status check
                        // below.
                        running = 0
                        val len = readMidiVlq(stream); require(len <= stream.available()); stream.skipBytes(len)
                    }
                    else -> {
                        // This also rejects a data byte that arrives while no running status is in
                        // effect.
                        require(status in 0x80..0xEF)
                        val first = firstData ?: stream.readUnsignedByte()
                        val command = status and 0xF0
                        val channel = status and 15
                        // Program change and channel pressure carry one data byte; every other
                        // channel message carries two.
                        val second = if (command == 0xC0 || command == 0xD0) 0 else stream.readUnsignedByte()
                        require(first < 128 && second < 128)
                        // Packs channel and pitch into one key, so channel 2 pitch 60 gives 316.
                        val key = channel * 128 + first
                        // Bend value 0/64 is the centred wheel, so only a real bend adds the
                        // warning.
                        if (command == 0xE0 && (first != 0 || second != 64))
                            warnings.add(
                                "MIDI 含弯音轮：保留原始 MIDI，导入编辑谱仅恢复基准音高；" +
                                    "演奏记号请用原生工程或 MusicXML 保存"
                            )
                        when {
                            // A second note-on for the same key replaces the earlier start without
                            // closing it.
                            command == 0x90 && second > 0 -> active[key] = absTick to second
                            // A note-on with velocity 0 counts as note-off, and a note that ends
                            // on its own start tick is dropped.
                            command == 0x80 || (command == 0x90 && second == 0) ->
                                active.remove(key)?.let { (start, velocity) ->
                                    if (absTick > start) events.add(
                                        ReadMidiEvent(
                                            readMidiTicks(division, start), readMidiTicks(division, absTick),
                                            first, channel, velocity
                                        )
                                    )
                                }
                        }
                    }
                }
            }
            // Note-ons that are still open at the end of the track are discarded, not closed.
            if (active.isNotEmpty()) warnings.add("$trackName：未闭合音符已跳过")
            // Tracks without a single finished note produce no project at all.
            if (events.isNotEmpty()) tracks.add(ReadMidiTrack(trackName, events.sortedBy { it.start }, readMidiTicks(division, absTick), lyrics, chords))
        }

        val projects = mutableListOf<Pair<String, ScoreProject>>()
        var lastSignature: Pair<Int, Int>? = null
        // 去掉与前一项相同的拍号
        timeSigMap.toMap().forEach { (k, v) -> if (v == lastSignature) timeSigMap.remove(k) else lastSignature = v }
        for (track in tracks) {
            // 打击乐（通道 9）同起止、同力度的音并为一个事件，其余音高存入 extras；
            // 同一通道内互相重叠的音分到不同声部。
            val voices = mutableListOf<MutableList<ReadMidiEvent>>()
            // Each event goes to the first voice of its own channel whose last note has ended;
            // with A 0–480, B 240–720 and C 480–960, A and C share voice one and B gets voice two.
            val melody = track.events.filter { it.channel != 9 }
            val drums = track.events.filter { it.channel == 9 }
                .groupBy { Triple(it.start, it.end, it.velocity) }
                .map { (_, g) -> g.first().copy(extras = g.drop(1).map { it.pitch }) }
            (melody + drums).sortedBy { it.start }.forEach { event ->
                (voices.firstOrNull { voice ->
                    voice.last().channel == event.channel &&
                        voice.last().end <= event.start
                } ?: mutableListOf<ReadMidiEvent>().also { voices.add(it) }).add(event)
            }
            // The limit counts projects from earlier tracks as well, so the eight-voice cap
            // applies to the whole file.
            if (projects.size + voices.size > 8) throw IllegalArgumentException("曲谱同时旋律超过 8 条，请在源软件拆分后导入")
            voices.forEachIndexed { voiceIndex, events ->
                val initialSignature = timeSigMap[0]!!
                val project = ScoreProject(partName = name.substringBeforeLast('.').take(80),
                    timeNum = initialSignature.first, timeDen = initialSignature.second,
                    tempoBpm = tempoMap[0]!!,
                    voiceName = track.name + if (voices.size > 1) " · ${voiceIndex + 1}" else "")
                // Every voice holds a single channel, so its first event decides if it is a drum
                // part.
                val drum = events.first().channel == 9
                if (drum) {
                    project.notation = "节奏谱"
                    project.instrument = "鼓组"
                }
                // Shared mutable counters: position is read here as the current tick, and lastEnd
                // is checked once all events are placed.
                val position = Ref.IntRef(); val lastEnd = Ref.IntRef()
                prepareBar(timeSigMap, position, project, tempoMap)
                // Each note is preceded by a rest covering the gap, so with position 960 and a
                // note from 1440 to 1920 a 480-tick rest comes before the 480-tick note.
                events.forEach { event ->
                    addBarEvent(lastEnd, project, track, position, drum, timeSigMap, tempoMap,
                        null, (event.start - position.element).coerceAtLeast(0))
                    addBarEvent(lastEnd, project, track, position, drum, timeSigMap, tempoMap,
                        event.pitch, (event.end - event.start).coerceAtLeast(1),
                        track.lyrics[event.start].orEmpty(), event.extras,
                        event.velocity)
                }
                // Pads with a rest up to the track's end tick so the last bar reaches the original
                // length.
                addBarEvent(lastEnd, project, track, position, drum, timeSigMap, tempoMap,
                    null, (track.end - position.element).coerceAtLeast(0))
                // 末小节未填满时记录其实际跨度
                if (lastEnd.element in 1 until project.expectedTicks(project.bars.lastIndex))
                    project.bars.last().spanTicks = lastEnd.element
                var consumed = 0
                val barStarts = mutableSetOf(0)
                project.bars.forEachIndexed { barIndex, _ ->
                    consumed += project.expectedTicks(barIndex)
                    barStarts.add(consumed)
                }
                if (project.bars.any { it.spanTicks > 0 })
                    warnings.add(
                        "${track.name}：小节内拍号变化在原时间位置分出短小节；速度变化按原位置保留"
                    )
                // Joins every note's lyric in order to make the editable lyric text.
                project.lyricsDraft = project.allNotes().joinToString("") { it.lyric }
                project.validate()
                projects.add(project.partName to project)
            }
        }
        if (projects.isEmpty()) throw IllegalArgumentException("MIDI 没有可转换的音符")
        warnings.add("MIDI 按原始 PPQ 时值和实际音高转为 C 调；重叠音分配独立声部，歌词按 Lyric 元事件恢复，和弦按 CHORD: Marker 约定恢复。反复已展开，其他软件的和弦专有事件需核对。")
        /**
         * The pitch-bend warning may have been added once per event, so duplicates are removed
         * here.
         */
        return ImportedScore(name, projects, warnings = warnings.distinct())
    }

}
