package com.lanrania.moduledev

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.lanrania.module_custom.ui.score.ScoreCanvasView
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScorePage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens the EDITOR page of work id with the Intent ScoreFlowActivity.start builds; returns its window. */
fun openEditor(id: String): View {
    val context = RuntimeEnvironment.getApplication()
    ScoreFlowActivity.start(context, ScorePage.EDITOR, id)
    return Robolectric.buildActivity(ScoreFlowActivity::class.java, shadowOf(context).nextStartedActivity).setup().also { settle() }.get().window.decorView
}

/** Selects as the canvas does: a tap on one note, or a long-press range from one note to another. */
fun selectNotes(root: View, bar: Int, note: Int, toNote: Int = note) {
    val canvas = views(root).filterIsInstance<ScoreCanvasView>().single()
    if (toNote == note) canvas.onSelect!!(bar, note) else canvas.onRange!!(bar, note, bar, toNote)
    settle()
}

/** The window of the dialog shown last. */
fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Taps the row labelled label in the list of the dialog shown last. */
fun choose(label: String) {
    val list = views(dialog()).filterIsInstance<ListView>().first()
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
    list.performItemClick(null, position, position.toLong())
    settle()
}

/** Types values into the fields of the dialog shown last and presses its button. */
fun answer(button: String, vararg values: String) {
    views(dialog()).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
    click(dialog(), button)
}
