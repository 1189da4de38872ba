/*
 * Sorts messages by tick alone, so messages with equal ticks compare as equal.
 */
package com.lanrania.module_custom.ui.score

class MessageTickComparator : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int = compareValues(o1.tick, o2.tick)
}
