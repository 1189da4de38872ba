/*
 * Orders events by start alone, so events that share a start compare as equal.
 */
package com.lanrania.module_custom.ui.score

class EventStartComparator : Comparator<Event> {
    override fun compare(o1: Event, o2: Event): Int = compareValues(o1.start, o2.start)
}
