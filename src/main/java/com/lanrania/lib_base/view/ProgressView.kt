/*
 * A thin horizontal progress bar: the first progress percent of its width is filled with the
 * colour from setColor.
 */
package com.lanrania.lib_base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class ProgressView(context: Context?) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var progress = 0
        private set

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
