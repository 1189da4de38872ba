/*
 * Exposes each visible note hit of ScoreCanvasView as a virtual accessibility node. Virtual ids
 * are indices into view.hits, limited to visibleHitIds from the last draw. Each node's text is
 * built from the note in frame.project, and its click action is sent to view.select.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Rect
import android.os.Bundle

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

/** 为视口内可见的音符命中框提供无障碍虚拟节点。 */
class ScoreCanvasViewAccessibility(
    private val view: ScoreCanvasView
) : ExploreByTouchHelper(view) {
    /**
     * Coordinates are view pixels, the same space as hits.
     */
    override fun getVirtualViewAt(x: Float, y: Float): Int =
        view.visibleHitIds.firstOrNull { view.hits[it].bounds.contains(x, y) } ?: INVALID_ID
    override fun getVisibleVirtualViews(ids: MutableList<Int>) { ids.addAll(view.visibleHitIds) }
    override fun onPopulateNodeForVirtualView(id: Int, node: AccessibilityNodeInfoCompat) {
        val hit = view.hits.getOrNull(id) ?: return
        // The drawn frame's project gives both the note and the key its graces are spelled in.
        val project = view.frame?.project ?: return
        val part = project.parts().getOrNull(hit.part) ?: return
        val note = part.bars.getOrNull(hit.bar)?.notes?.getOrNull(hit.note)
        // Rhythm notation notes with degree > 0 are read as drum names joined by " + ", with "GM
        // n" used for unnamed drums.
        val name = if (note != null && part.notation == "节奏谱" && note.degree > 0)
            ScorePerformance.drums(note).joinToString(" + ") { ScorePerformance.drumNames[it] ?: "GM $it" }
        else note?.label().orEmpty()
        // Bar and note numbers are read from 1, so bar 0, note 2 is read as bar 1, note 3. Blank
        // hits get their own wording.
        node.contentDescription = (if (hit.part > 0) "${part.name} · " else "") +
            "第 ${hit.bar + 1} 小节 " + if (hit.note < 0) "空白或延续区" else "音符 ${hit.note + 1}：$name"
        // Each optional marking is appended in a fixed order.
        note?.tuplet?.let { node.contentDescription = "${node.contentDescription} · ${it.actual} 连音 ${it.index + 1}/${it.actual}" }
        if (note != null && note.ornament != 0)
            node.contentDescription = "${node.contentDescription} · ${ScoreOrnaments.names[note.ornament]}"
        // Nested rhythm layers are read as actual:normal pairs.
        note?.rhythm?.let { node.contentDescription = "${node.contentDescription} · 连音 ${it.layers.joinToString(" 嵌套 ") { layer -> "${layer.actual}:${layer.normal}" }}" }
        if (note != null && note.graces.isNotEmpty()) {
            val placement = ScoreGraceNotes.placementLabel(note)
            node.contentDescription = "${node.contentDescription} · $placement ${ScoreGraceNotes.text(note, project.key)}"
        }
        // 显式还原记号单独朗读。
        if (note != null && note.explicitNatural)
            node.contentDescription = "${node.contentDescription} · 显式还原记号"
        val bounds = Rect(); hit.bounds.roundOut(bounds); node.setBoundsInParent(bounds)
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
        node.isClickable = true
    }
    override fun onPerformActionForVirtualView(id: Int, action: Int, args: Bundle?): Boolean {
        // Returning false lets actions other than click fall through to the helper.
        if (!view.isSceneReady() || action != AccessibilityNodeInfoCompat.ACTION_CLICK) return false
        view.select(view.hits.getOrNull(id) ?: return false)
        view.invalidate(); return true
    }
}
