/*
 * Compares DOM elements by a numeric line attribute, so that sorting with it puts the largest line
 * number first.
 */
package com.lanrania.module_custom.ui.score

import org.w3c.dom.Element

// Orders elements by their "line" attribute, highest first; missing or non-numeric values count as 0.
class ElementLineDescendingComparator : Comparator<Element> {
    override fun compare(o1: Element, o2: Element): Int {
        val l1 = o1.getAttribute("line").toIntOrNull() ?: 0
        val l2 = o2.getAttribute("line").toIntOrNull() ?: 0
        return compareValues(l2, l1)
    }
}
