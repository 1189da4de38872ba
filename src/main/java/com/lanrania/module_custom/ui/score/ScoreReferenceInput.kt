/*
 * Copies an image picked by the user from a content or file Uri into a uniquely named file under
 * cacheDir/score_captures, and returns ScoreFiles' Uri for that copy. The copy is streamed in 32
 * KB chunks and capped at LIMIT. It stops when the thread is interrupted and is rejected if it is
 * empty. On any failure the partial file is deleted and the exception is rethrown.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.util.UUID

object ScoreReferenceInput {
    private const val LIMIT = 50L * 1024 * 1024

    fun stage(context: Context, source: Uri): Uri {
        val target = File(context.cacheDir, "score_captures").apply { mkdirs() }
            .resolve("selected_${UUID.randomUUID()}.image")
        try {
            val input = when (source.scheme) {
                "content" -> context.contentResolver.openInputStream(source) ?: error("无法读取所选图片")
                "file" -> FileInputStream(File(requireNotNull(source.path)))
                else -> error("不支持的图片地址")
            }
            var copied = 0L
            input.use { stream ->
                target.outputStream().use { sink ->
                    val buffer = ByteArray(32768)
                    while (true) {
                        if (Thread.currentThread().isInterrupted) error("图片导入已取消")
                        val read = stream.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The size is checked before each write, so the file never holds more than
                        // LIMIT bytes.
                        require(copied <= LIMIT) { "参考图不能超过 50 MB" }
                        sink.write(buffer, 0, read)
                    }
                }
            }
            require(copied > 0L) { "所选图片为空" }
            return ScoreFiles.uri(context, target)
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }
}
