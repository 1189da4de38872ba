/*
 * Draws a small preview card for a score project. It shows a rounded background, then five staff
 * lines or a single baseline depending on notation. On top of that come up to four notes from the
 * first bar, an ellipsis when more notes exist, a line of lyrics, and a key and time-signature
 * header. Setting the project updates the accessibility description and schedules a redraw. One
 * shared paint is reused for every element, so its style, color, size and alignment must be set
 * before each draw call.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import kotlin.math.max

class ScoreThumbnailView(context: Context) : View(context) {
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    var project: ScoreProject = ScoreProject()
        set(value) {
            // The description embeds the project's title and is refreshed on every assignment,
            // together with the redraw request.
            field = value
            contentDescription = "${value.title} 的谱面缩略图"
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The preferred size is 82dp square; resolveSize lets the parent's exact or at-most
        // constraints override it.
        val size = (82 * density).toInt()
        setMeasuredDimension(
            resolveSize(size, widthMeasureSpec),
            resolveSize(size, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val margin = 8f * density
        val bounds = RectF(margin, margin, width - margin, height - margin)
        // Nothing is drawn when the view is no larger than twice the 8dp margin in either
        // direction.
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFEFB.toInt()
        canvas.drawRoundRect(bounds, 10f * density, 10f * density, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f * density
        paint.color = 0xFFDED2BD.toInt()
        canvas.drawRoundRect(bounds, 10f * density, 10f * density, paint)

        val contentLeft = bounds.left + 6f * density
        val contentRight = bounds.right - 6f * density
        val contentWidth = contentRight - contentLeft
        // This early return comes before save, so it never leaves an unmatched restore.
        if (contentWidth <= 0f) return

        canvas.save()
        // The clip keeps note heads, labels and lyrics inside the card's inner area.
        canvas.clipRect(contentLeft, bounds.top, contentRight, bounds.bottom)

        val isStaff = project.notation == "五线谱"
        if (isStaff) {
            paint.color = 0xFFB6A995.toInt()
            paint.strokeWidth = 0.8f * density
            repeat(5) { index ->
                val y = bounds.top + 16f * density + index * 6f * density
                canvas.drawLine(contentLeft, y, contentRight, y, paint)
            }
        } else {
            paint.color = 0xFFE1D2BC.toInt()
            paint.strokeWidth = 1f * density
            val baseline = bounds.bottom - 18f * density
            canvas.drawLine(contentLeft, baseline, contentRight, baseline, paint)
        }

        val notes = project.bars.firstOrNull()?.notes.orEmpty()
        paint.style = Paint.Style.FILL
        paint.textSize = 13f * density
        // Width of one note: fixed for staff heads, widest label among the first notes otherwise
        val measuredSlot = if (isStaff) {
            7f * density
        } else {
            notes.take(4).maxOfOrNull { note ->
                paint.measureText(if (note.degree == 0) "0" else note.label())
            } ?: 0f
        }
        val gap = 5f * density
        val slot = max(14f * density, measuredSlot + gap)
        // For example, 50dp of content with 14dp slots gives 3.57, so 3 notes fit; the result is
        // always kept between 1 and 4.
        val rawCapacity = (contentWidth / slot).toInt().coerceIn(1, 4)
        val hasOverflow = notes.size > rawCapacity
        // Reserve room for the ellipsis marker when not all notes fit
        val marker = if (hasOverflow) 10f * density else 0f
        // On overflow the 10dp marker strip is removed before recounting: (50 - 10) / 14 gives 2
        // notes instead of 3.
        val capacity = if (hasOverflow) ((contentWidth - marker) / slot).toInt().coerceIn(1, 4) else rawCapacity
        val displayedNotes = notes.take(capacity)
        // Leftover width is shared equally by the shown notes; the size floor of 1 avoids division
        // by zero when the bar has no notes.
        val step = (contentWidth - marker).coerceAtLeast(1f * density) / displayedNotes.size.coerceAtLeast(1)
        displayedNotes.forEachIndexed { index, note ->
            val x = contentLeft + step * (index + 0.5f)
            paint.style = Paint.Style.FILL
            paint.color = 0xFF252019.toInt()
            if (isStaff) {
                // The degree is clamped to 0..7 and each step raises the head by 2.2dp. Degree 1
                // sits 27dp below the top, degree 7 sits at 13.8dp, and degree 0 drops to 29.2dp.
                val degreeStep = note.degree.coerceIn(0, 7) - 1
                val centerY = bounds.top + (27f - degreeStep * 2.2f) * density
                canvas.drawOval(
                    RectF(x - 3.5f * density, centerY - 2.5f * density, x + 3.5f * density, centerY + 2.5f * density),
                    paint,
                )
            } else {
                paint.textSize = 13f * density
                paint.textAlign = Paint.Align.CENTER
                // Each label is cut to its step width minus 3dp, so neighbouring labels never
                // touch.
                val text = TextUtils.ellipsize(
                    if (note.degree == 0) "0" else note.label(),
                    paint,
                    (step - 3f * density).coerceAtLeast(1f * density),
                    TextUtils.TruncateAt.END,
                ).toString()
                canvas.drawText(text, x, bounds.top + 34f * density, paint)
            }
        }

        if (hasOverflow) {
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 9f * density
            paint.color = 0xFF786F63.toInt()
            // The ellipsis is centred in the reserved strip at the right edge of the content area.
            canvas.drawText("…", contentRight - marker / 2f, bounds.top + 34f * density, paint)
        }

        // Lyrics from at most the first 16 notes are joined with no separator; an all-blank result
        // draws nothing.
        val lyricSummary = notes.take(16).joinToString("") { it.lyric }
        if (lyricSummary.isNotBlank()) {
            paint.textAlign = Paint.Align.LEFT
            paint.textSize = 7f * density
            paint.color = 0xFF786F63.toInt()
            val text = TextUtils.ellipsize(lyricSummary, paint, contentWidth, TextUtils.TruncateAt.END).toString()
            canvas.drawText(text, contentLeft, bounds.bottom - 6f * density, paint)
        }

        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = 7f * density
        paint.color = 0xFF8B6328.toInt()
        // The header is always drawn, even when there are no notes, and is ellipsized to the
        // content width.
        val keyText = "${project.key} · ${project.beats}/${project.beatUnit}"
        val ellipsizedKey = TextUtils.ellipsize(keyText, paint, contentWidth, TextUtils.TruncateAt.END).toString()
        canvas.drawText(ellipsizedKey, contentLeft, bounds.top + 10f * density, paint)
        // This restore pairs with the save before the clip.
        canvas.restore()
    }
}
