/*
 * Writes a score project to one file under the app's files directory, in the format named by a
 * string: PDF pages, a PNG or a ZIP of PNG slices, WAV, MIDI, MusicXML or project JSON. export
 * checks the project and options, then trims a snapshot to the chosen bar range, strips lyrics,
 * chords or header text as asked, and removes links and lyric tokens that point at notes outside
 * the range. The PDF and long-image paths share one lazily computed layout and cut it into height
 * slices with exportSlices. Progress runs from 0 to 100 through the callback, and a failure while
 * writing deletes the partial file before rethrowing.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.text.TextUtils
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ScoreFiles {
    /**
     * Per-slice pixel budget for the long image, divided by options.imageWidth to give the slice
     * height in layout units: 3,042,000 / 1080 ≈ 2816.7, so a wider image gets shorter slices.
     */
    private const val MAX_SPLIT_PIXELS = 3_042_000f
    // ==========================================================================
    // 导出：页面设置、分页、PNG/ZIP、PDF、WAV、MIDI、MusicXML、JSON
    // ==========================================================================
    fun export(
        context:Context,
        project:ScoreProject,
        format:String,
        lyrics:Boolean,
        chords:Boolean,
        numbers:Boolean,
        options:ScoreExportOptions,
        progress:(Int,String)->Unit
    ):ScoreExport{
        progress(0,"校验曲谱")
        project.validate()
        // These require calls throw IllegalArgumentException before anything is written. Page size
        // and margin are in PDF points, and every bound is inclusive.
        require(options.pageWidth in 300..1500 && options.pageHeight in 300..1500 && options.margin in 10..80)
        require(options.imageWidth in 720..2160 && options.copyright.length <= 160)
        // Because lastBar is at least firstBar, the range count lastBar - firstBar + 1 used below
        // is never less than 1.
        require(options.firstBar >= 0 && options.lastBar >= options.firstBar)
        val p = project.snapshot().also { item ->
            if (format in listOf("PDF", "长图")) {
                // Header text is cleared only for the two drawn formats. MusicXML, MIDI, WAV and
                // JSON keep the title and authors whatever the options say.
                if (!options.title) { item.title = ""; item.subtitle = "" }
                if (!options.authors) { item.lyricist = ""; item.composer = ""; item.arranger = "" }
            }
            item.showAllParts = options.allParts && options.fullScore
            if (!options.allParts) item.otherParts.clear()
            // The clef in force at firstBar is used, so a range that starts mid-piece opens with
            // the right clef.
            item.clef = project.parts().first().clefAt(options.firstBar)
            item.bars = project.bars.drop(options.firstBar).take(options.lastBar - options.firstBar + 1).deepCopy()
            if (options.allParts) {
                // Other parts are trimmed the same way, and any part with no bars in the range is
                // dropped.
                item.otherParts = project.otherParts.map { part ->
                    part.copy(
                        clef = part.clefAt(options.firstBar),
                        bars = part.bars.drop(options.firstBar).take(options.lastBar - options.firstBar + 1).deepCopy()
                    )
                }.filter { it.bars.isNotEmpty() }.toMutableList()
            }
            val notesPresent = item.parts().any { it.bars.any { bar -> bar.notes.isNotEmpty() } }
            // Fails when no part has a note in the range, even if bars exist.
            require(notesPresent) { "导出范围没有音符" }
            // When the notes sit only in other parts, the main part gets one empty bar so it is
            // never barless.
            if (item.bars.isEmpty()) item.bars.add(ScoreBar())
            item.bpm = project.tempoAt(options.firstBar)
            val notes = item.parts().flatMap { part -> part.bars.flatMap { it.notes } }
            val noteIds = notes.map { it.id }.toSet()
            ScoreAdvancedRhythm.requireComplete(notes)
            // 歌词词元只保留导出范围内仍存在的音符
            item.parts().forEach { part ->
                part.lyricLines?.forEach { line ->
                    line.tokens.forEach { token -> token.noteIds.removeAll { id -> id !in noteIds } }
                }
            }
            // Links survive only when both ends are still in the range.
            item.links.removeAll { it.fromId !in noteIds || it.toId !in noteIds }
            notes.forEach {
                if (!lyrics) { it.lyric = ""; it.verses.clear() }
                if (!chords) { it.chord = ""; it.chordSymbol = null }
            }
            if (!lyrics) {
                item.links.removeAll { it.type == LINK_LYRIC_ALIGN }
                // Project-level lyric state is cleared for the main part and every other part, not
                // just the per-note text.
                item.lyricLines = null; item.lyricsDraft = ""; item.lyricDrafts.clear(); item.pendingLyrics.clear()
                item.otherParts.forEach { other ->
                    other.lyricLines = null; other.lyricsDraft = ""; other.lyricDrafts.clear(); other.pendingLyrics.clear()
                }
            }
        }
        // The layout is computed at most once, only when PDF or long-image output asks for it, and
        // both exportSlices and renderPdf read the same result.
        val layoutProject = lazy { p.advancedLayouts(ScorePainter.DEFAULT_WIDTH) }
        progress(10,"计算分页")
        // Slices are cut before the extension is chosen, because their count decides between png
        // and zip.
        val imageSlices = if (format == "长图") exportSlices(layoutProject, MAX_SPLIT_PIXELS / options.imageWidth) else emptyList()
        val extension = when (format) {
            "PDF" -> "pdf"; "MusicXML" -> "musicxml"; "MIDI" -> "mid"; "WAV" -> "wav"
            "长图" -> if (imageSlices.size > 1) "zip" else "png"; "工程 JSON" -> "json"
            else -> error("导出格式无效")
        }
        val folder = File(context.filesDir, "score_exports").apply { mkdirs() }
        // The name comes from the caller's project, so it keeps the title even when options.title
        // clears it in the snapshot. Anything other than a letter, digit, underscore or hyphen
        // becomes "_", so "My Song!" gives "My_Song_".
        val name = project.title.replace(Regex("[^\\p{L}\\p{N}_-]"), "_").take(60)
        val file = File(folder, "${name}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.$extension")
        fun renderPdf(): Int {
            val doc = PdfDocument()
            try {
                val layouts = layoutProject.value
                val firstLayout = layouts.first()
                // For each layout, segments are grouped by system, and the tallest system's
                // top-to-bottom span is taken, or 0 when there are none.
                val segmentHeight = { layout: Pair<ScoreProject, ScorePainter.Scene> ->
                    layout.second.segments.groupBy { it.system }.values
                        .maxOfOrNull { rows -> rows.maxOf { it.bounds.bottom } - rows.minOf { it.bounds.top } } ?: 0f
                }
                val referenceHeight = segmentHeight(firstLayout) + ScoreLayout.header(firstLayout.first)
                // measuredHeight is the tallest system plus its header across all layouts. This
                // keeps the tallest row on one page.
                val measuredHeight = layouts.drop(1).fold(referenceHeight) { acc, layout ->
                    maxOf(acc, segmentHeight(layout) + ScoreLayout.header(layout.first))
                }
                // The bottom 16 points are kept for the footer line.
                val contentHeight = (options.pageHeight - options.margin * 2 - 16).toFloat()
                val contentWidth = (options.pageWidth - options.margin * 2).toFloat()
                // 乐谱按 390 的设计宽度排版，再缩放到页面内容区
                val drawWidth = minOf(contentWidth, contentHeight * 390f / measuredHeight)
                require(drawWidth >= 120f) { "单行内容过密，缩放后无法阅读，请减少文字或拆分总谱" }
                val scale = drawWidth / 390f
                // designHeight is the page content height in layout units, so each slice fills
                // exactly one page.
                val designHeight = contentHeight / scale
                val slices = exportSlices(layoutProject, designHeight)
                slices.forEachIndexed { index, slice ->
                    progress(15 + index * 80 / slices.size, "生成第 ${index + 1} / ${slices.size} 页")
                    // An interrupted thread throws IllegalStateException here. The finally block
                    // closes the document, and the outer catch deletes the file.
                    check(!Thread.currentThread().isInterrupted)
                    val page = doc.startPage(
                        PdfDocument.PageInfo.Builder(options.pageWidth, options.pageHeight, index + 1).create()
                    )
                    val canvas = page.canvas
                    canvas.save()
                    canvas.clipRect(
                        options.margin,
                        options.margin,
                        options.pageWidth - options.margin,
                        options.pageHeight - options.margin - 16
                    )
                    // Shifts the canvas so that the layout row at slice.start lands on the top
                    // margin.
                    canvas.translate(options.margin.toFloat(), options.margin - slice.start * scale)
                    // The second clip is in translated coordinates and bounds the drawing to this
                    // slice's band, so rows of neighbouring slices do not show.
                    canvas.clipRect(0f, slice.start * scale, drawWidth, slice.end * scale)
                    ScorePainter.draw(
                        canvas, slice.p, drawWidth, numbers, options.firstBar,
                        scene = slice.scene,
                        visible = RectF(0f, slice.start, 390f, slice.end),
                        options = options.copy(lastBar = -1)
                    )
                    // Restore drops both clips and the translation, so the footer draws in plain
                    // page coordinates.
                    canvas.restore()
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        textSize = 9f; color = Color.DKGRAY
                    }
                    if (options.pageNumbers) {
                        val footerWidth = (options.pageWidth - options.margin * 2) * if (options.copyright.isBlank()) 1f else .38f
                        val pageLabel = " · ${index + 1} / ${slices.size}"
                        // The page label is never cut. Only the part name is ellipsized into
                        // whatever width is left, which can be zero.
                        val leftLimit = (footerWidth - paint.measureText(pageLabel)).coerceAtLeast(0f)
                        val title = TextUtils.ellipsize(slice.p.partName, TextPaint(paint), leftLimit, TextUtils.TruncateAt.END)
                        canvas.drawText("$title$pageLabel", options.margin.toFloat(), (options.pageHeight - options.margin).toFloat(), paint)
                    }
                    if (options.copyright.isNotBlank()) {
                        paint.textSize = 7f; paint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(
                            TextUtils.ellipsize(options.copyright, TextPaint(paint), (options.pageWidth-options.margin*2)*.60f, TextUtils.TruncateAt.END).toString(),
                            (options.pageWidth - options.margin).toFloat(), (options.pageHeight - options.margin).toFloat(), paint
                        )
                    }
                    doc.finishPage(page)
                }
                // The document is written only after every page is finished.
                file.outputStream().use { doc.writeTo(it) }
                return slices.size
            } finally { doc.close() }
        }
        try {
            // pages holds the PDF page count or the slice count, and 0 for audio and data formats.
            val pages = when (format) {
                "PDF" -> renderPdf()
                "MusicXML" -> { file.writeText(musicXml(p)); 0 }
                "MIDI" -> { file.writeBytes(midi(p)); 0 }
                "WAV" -> { ScoreAudio.render(p, file, context = context) { value -> progress((15 + value * .80f).toInt(), "合成音频") }; 0 }
                "长图" -> {
                    // A single slice is written as a plain PNG. Several slices become ZIP entries
                    // score_part_1.png, score_part_2.png and so on.
                    if (imageSlices.size == 1) file.outputStream().use { exportWrite(options, numbers, imageSlices.first(), it) } else {
                        ZipOutputStream(file.outputStream()).use { zip ->
                            imageSlices.forEachIndexed { index, slice ->
                                progress(15 + index * 80 / imageSlices.size, "生成分片 ${index + 1} / ${imageSlices.size}")
                                zip.putNextEntry(ZipEntry("score_part_${index + 1}.png"))
                                // Each entry is closed before the next is opened, as
                                // ZipOutputStream requires.
                                exportWrite(options, numbers, slice, zip); zip.closeEntry()
                            }
                        }
                    }
                    imageSlices.size
                }
                "工程 JSON" -> {
                    // 工程包不内嵌原始参考图和来源名
                    val gson = Gson()
                    // Clearing these on the snapshot affects only the JSON output, since no other
                    // format runs on this path.
                    p.referenceImage = ""
                    p.sourceName = ""
                    file.writeText(gson.toJson(p))
                    0
                }
                else -> 0
            }
            progress(100, "完成")
            // The else branch covers "musicxml", the only extension left.
            val mime = when (extension) {
                "pdf" -> "application/pdf"; "zip" -> "application/zip"; "wav" -> "audio/wav"
                "png" -> "image/png"; "json" -> "application/json"; "mid" -> "audio/midi"
                else -> "application/vnd.recordare.musicxml+xml"
            }
            return ScoreExport(file, mime, pages)
        } catch (error: Exception) {
            // The partial file is removed, and the same exception propagates unchanged.
            file.delete(); throw error
        }
    }

}
