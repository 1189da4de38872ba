/*
 * Holds a chord degree's value, alteration and type, defaulting to 9, 0 and "add".
 */
package com.lanrania.module_custom.ui.score

data class ChordDegree(val value: Int = 9, val alter: Int = 0, val type: String = "add")
