/*
 * Wraps another message comparator and uses each message's order field to break its ties.
 */
package com.lanrania.module_custom.ui.score

class MessageOrderComparator(private val base: Comparator<Message>) : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int {
        val c = base.compare(o1, o2)
        // The order field decides only when base reports a tie: with both ticks at 480, order 1
        // sorts before order 2.
        if (c != 0) return c
        return compareValues(o1.order, o2.order)
    }
}
