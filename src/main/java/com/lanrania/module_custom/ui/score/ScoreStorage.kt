/*
 * Checks free space on the app's files directory against a reserve, and fingerprints score text
 * and each score's two on-disk copies with SHA-256. health compares the free space with a reserve
 * of max(32 MiB, 3 × anticipated + 4 MiB). requireWritable throws when health reports read-only,
 * and requiresReadOnly applies the same formula to raw numbers. revision holds lock while hashing,
 * so any caller that also synchronizes on lock never sees a copy half-written.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.os.StatFs
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import kotlin.math.max

object ScoreStorage {
    val lock = Any()

    /**
     * Negative estimates count as zero. For example, anticipating 10 MiB gives a 34 MiB reserve,
     * so 33 MiB available returns true.
     */
    internal fun requiresReadOnly(availableBytes: Long, anticipatedBytes: Long = 0L): Boolean =
        availableBytes < max(32L * 1024 * 1024, anticipatedBytes.coerceAtLeast(0L) * 3L + 4L * 1024 * 1024)

    fun requireWritable(context: Context, anticipatedBytes: Long = 0L) {
        check(!health(context, anticipatedBytes).readOnly) { "设备存储空间不足，已进入只读保护；请先导出备份并清理回收站或系统存储" }
    }

    data class Health(val availableBytes: Long, val reserveBytes: Long) { val readOnly get() = availableBytes < reserveBytes }

    fun health(context: Context, anticipatedBytes: Long = 0L): Health {
        // If StatFs throws, the available space is taken as Long.MAX_VALUE, so health never
        // reports read-only in that case.
        val available = runCatching { StatFs(context.filesDir.absolutePath).availableBytes }.getOrDefault(Long.MAX_VALUE)
        val reserve = max(32L * 1024 * 1024, anticipatedBytes.coerceAtLeast(0L) * 3L + 4L * 1024 * 1024)
        return Health(available, reserve)
    }

    fun fingerprint(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Returns two entries in a fixed order: the project digest, then the recovery digest. An entry
     * is null when that copy is absent.
     */
    fun revision(context: Context, id: String): List<String?> = synchronized(lock) {
        // Only 1 to 64 letters, digits or hyphens pass, so the id cannot contain a path separator.
        require(Regex("[a-zA-Z0-9-]{1,64}").matches(id))
        listOf("score_projects", "score_recovery").map { directory ->
            val file = AtomicFile(File(File(context.filesDir, directory), "$id.json"))
            try {
                val md = MessageDigest.getInstance("SHA-256")
                file.openRead().use { input ->
                    val bytes = ByteArray(8192)
                    while (true) {
                        val read = input.read(bytes)
                        if (read < 0) break
                        md.update(bytes, 0, read)
                    }
                }
                md.digest().joinToString("") { "%02x".format(it) }
            } catch (failure: FileNotFoundException) {
                // A copy counts as absent only when neither the base file nor its .bak file
                // exists. Otherwise the read failure propagates.
                if (file.baseFile.exists()) throw failure
                if (File("${file.baseFile.path}.bak").exists()) throw failure
                null
            }
        }
    }
}
