/*
 * Holds the result of a template scan: the usable custom templates and the corrupt ones.
 */
package com.lanrania.module_custom.ui.score

data class ScoreTemplateScan(val templates: List<ScoreCustomTemplate>, val corrupt: List<ScoreCorruptTemplate>)
