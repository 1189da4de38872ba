/*
 * Pairs raw bytes with a tick and an order number, which the message comparators sort on.
 */
package com.lanrania.module_custom.ui.score

data class Message(
    val tick: Int,
    val order: Int,
    val bytes: ByteArray
)
