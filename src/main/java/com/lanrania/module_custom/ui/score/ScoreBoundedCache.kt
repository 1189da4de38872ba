/*
 * A map in access order that drops its least recently used entry once it holds more than
 * capacity entries.
 */
package com.lanrania.module_custom.ui.score

class ScoreBoundedCache<K, V>(private val capacity: Int) : LinkedHashMap<K, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > capacity
}
