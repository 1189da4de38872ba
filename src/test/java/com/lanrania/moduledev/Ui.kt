package com.lanrania.moduledev

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.AndroidKeyStoreStandIn
import java.security.Security

/** The device the tests run on: Robolectric's, with 1 GiB free in the app's storage and a keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        ShadowStatFs.registerStats(context.filesDir, 262144, 262144, 262144)
        Security.addProvider(AndroidKeyStoreStandIn())
        // FileProvider keeps the folders of the first test in a static cache; each test has folders of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

/** Runs the main looper until the app's background work has posted its results. */
fun settle(rounds: Int = 20) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** view and every view under it. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The non-blank texts shown under view, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The shown TextView under view whose text is text (or starts with it). */
fun findText(view: View, text: String): TextView? = when {
    view.visibility != View.VISIBLE -> null
    view is TextView -> view.takeIf { it.text.toString() == text || it.text.startsWith(text) }
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}

/** Clicks the nearest clickable view at or above the text. */
fun click(view: View, text: String) {
    var target: View? = findText(view, text) ?: error("no \"$text\" in ${texts(view)}")
    while (target != null && !target.isClickable) target = target.parent as? View
    (target ?: error("\"$text\" is not clickable")).performClick()
    settle()
}
