/*
 * Orders events by start alone, exactly as EventStartComparator does.
 */
package com.lanrania.module_custom.ui.score

class EventStartComparator2 : Comparator<Event> {
    override fun compare(o1: Event, o2: Event): Int = compareValues(o1.start, o2.start)
}
