/*
 * Loads mono 16-bit little-endian PCM samples from app assets by bank and pitch, decoding each
 * file once and keeping decoded arrays in a shared cache; read is synchronized, so lookup, decode
 * and insert never interleave between threads.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context

/** 乐器采样：按需从资源读取，LRU 缓存最多 12 条。 */
internal object ScoreSamples {
    private val cache = object : LinkedHashMap<String, ShortArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ShortArray>?) = size > 12
    }

    /** 实际取材音高：钢琴仅 48 个采样（C2–B5），超出范围时取端点；吉他原样使用。 */
    fun sourcePitch(pitch: Int, bank: String): Int = if (bank == "piano") pitch.coerceIn(36, 83) else pitch

    @Synchronized
    fun read(context: Context, pitch: Int, bank: String = "guitar"): ShortArray? {
        require(bank == "guitar" || bank == "piano")
        // Example: piano pitch 90 clamps to 83, giving "score_piano/83.pcm"; guitar pitch 90 stays
        // "score_guitar/90.pcm".
        val key = "score_$bank/${sourcePitch(pitch, bank)}.pcm"
        cache[key]?.let { return it }
        // Any failure, such as a missing asset, returns null and caches nothing, so a later call
        // tries again.
        return runCatching {
            val bytes = context.assets.open(key).use { it.readBytes() }
            // Low byte is masked and the high byte keeps its sign, so bytes 0x34, 0x12 give
            // 0x1234; an odd trailing byte is dropped.
            ShortArray(bytes.size / 2) { i ->
                (((bytes[2 * i].toInt() and 0xff) or (bytes[2 * i + 1].toInt() shl 8)).toShort())
            }.also { cache[key] = it }
        }.getOrNull()
    }
}
