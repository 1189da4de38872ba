package com.lanrania.moduledev

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.lanrania.module_custom.ui.score.ScoreAiClient
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreRecognitionPage
import com.lanrania.module_custom.ui.score.ScoreRepository
import java.io.File
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStoreStandIn
import standin.ChatCompletionsStandIn

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScoreRecognitionTest : AppTest() {
    /**
     * Opaque fill of the polygon, compared pixel for pixel after straightening, so it must stay
     * fully opaque.
     */
    private val dark = 0xFF203060.toInt()
    /** The dark quadrilateral in a 200×160 picture: top-left, then clockwise. */
    private val quad = floatArrayOf(40f, 20f, 170f, 30f, 160f, 140f, 30f, 130f)

    /**
     * Polls up to 200 times, running settle(1) (two looper idles around a 30 ms sleep) whenever
     * done() is false. If it still fails, the assertion message carries the screen's texts and the
     * latest toast.
     */
    private fun until(activity: Activity, done: () -> Boolean) {
        repeat(200) { if (!done()) settle(1) }
        assertTrue(texts(activity.window.decorView).toString() + ShadowToast.getTextOfLatestToast(), done())
    }

    /** Opens RECOGNITION and picks a 200×160 PNG: white with a dark polygon at points. */
    private fun pick(points: FloatArray): ScoreFlowActivity {
        // The white background matters: anything outside the polygon must differ from dark for the
        // pixel check.
        val bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(bitmap).drawPath(Path().apply { moveTo(points[0], points[1]); for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1]); close() }, Paint().apply { color = dark })
        // Written to filesDir and overwritten by every pick, so one picture exists at a time.
        val file = File(context.filesDir, "score.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val intent = Intent(context, ScoreFlowActivity::class.java).putExtra("page", ScorePage.RECOGNITION.name)
        val activity = Robolectric.buildActivity(ScoreFlowActivity::class.java, intent).setup().get()
        click(activity.window.decorView, "选择文件")
        // Answers the picker intent that the click just started with RESULT_OK and the file's Uri,
        // as the system picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The manual-score button showing is taken as the sign that the picture has been loaded.
        until(activity) { findText(activity.window.decorView, "对照原图手动制谱") != null }
        return activity
    }

    /**
     * Depth-first search for the first Corners view; gives null when the page holds none.
     */
    private fun corners(view: View): ScoreRecognitionPage.Corners? = view as? ScoreRecognitionPage.Corners
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { corners(group.getChildAt(it)) } }

    /** Drags each corner handle of the picture to the picture point given for it. */
    private fun drag(activity: Activity, to: FloatArray) {
        val view = corners(activity.window.decorView)!!
        // Copied before any event, since the handles' points change while dragging.
        val from = view.points.copyOf()
        // Converts picture pixels to fractions of the picture, e.g. x 40 → 40/200 = 0.2 and y 20 →
        // 20/160 = 0.125, the same scale as view.points.
        val target = FloatArray(8) { to[it] / if (it % 2 == 0) 200 else 160 }
        // Each handle gets DOWN at its current spot and then MOVE and UP at its target. Fractions
        // are scaled by the view's width and height, so handle i is fully placed before handle i+1
        // is touched.
        for (i in 0 until 4) listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to target, MotionEvent.ACTION_UP to target).forEach { (action, at) ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[2 * i] * view.width, at[2 * i + 1] * view.height, 0))
        }
    }

    @Test
    fun straightenedPictureBecomesTheReferenceOfANewWork() {
        val activity = pick(quad)
        // Puts the handles exactly on the drawn quadrilateral, so straightening should leave only
        // the dark area.
        drag(activity, quad)
        click(activity.window.decorView, "对照原图手动制谱")
        until(activity) { activity.page == ScorePage.EDITOR }
        val reference = ScoreRepository(context).load(activity.projectId!!).referenceImage
        val picture = BitmapFactory.decodeFile(reference)
        // The longer of opposite edges: 130.4 and 110.5 px, give or take the handles' pixel.
        assertEquals(130f, picture.width.toFloat(), 1f)
        assertEquals(110f, picture.height.toFloat(), 1f)
        // (65, 55) is near the middle of the 130×110 result, so it must lie inside the
        // straightened dark area.
        assertEquals(dark, picture.getPixel(65, 55))
        assertTrue(context.cacheDir.resolve("score_captures").listFiles()!!.isNotEmpty())
        // The editor marks the reference picture by content description, not by text, hence the
        // description search.
        until(activity) { ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "参考图", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty() }
    }

    @Test
    fun cornersThatDoNotTurnAlikeAreRefused() {
        val activity = pick(quad)
        // The first handle goes to (190, 150), beyond the others on the right and bottom, so the
        // edges cross and the shape is refused.
        drag(activity, floatArrayOf(190f, 150f, 200f, 0f, 200f, 160f, 0f, 160f))
        click(activity.window.decorView, "对照原图手动制谱")
        until(activity) { ShadowToast.getTextOfLatestToast() == "四角不能交叉或过于接近，请重新调整" }
        assertEquals(ScorePage.RECOGNITION, activity.page)
        // No work may be created when the corners are refused.
        assertTrue(ScoreRepository(context).list().isEmpty())
    }

    @Test
    fun aiReadsThePictureIntoAnImportPreview() {
        // Added again even though AppTest.device() already adds one; the key map is shared, so
        // both providers see the same keys.
        Security.addProvider(AndroidKeyStoreStandIn())
        val standIn = ChatCompletionsStandIn("test-key", File("target/standin"))
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(standIn.sslContext.socketFactory)
            ScoreAiClient(context).save(ScoreAiClient.Config(standIn.endpoint, "any-model", "test-key"))
            // Dark on the left half: the stand-in reads 1 + 6.999 × darkness (.77 there) from eighths of the width.
            val activity = pick(floatArrayOf(0f, 0f, 100f, 0f, 100f, 160f, 0f, 160f))
            click(activity.window.decorView, "AI 识谱")
            until(activity) { activity.page == ScorePage.IMPORT_PREVIEW }
            click(activity.window.decorView, "创建曲谱")
            until(activity) { activity.page == ScorePage.EDITOR }
            val degrees = ScoreRepository(context).load(activity.projectId!!).bars.flatMap { it.notes }.map { it.degree }
            // The left four eighths are dark and read as 6; the white right four give 1 + 6.999 ×
            // 0 = 1.
            assertEquals(listOf(6, 6, 6, 6, 1, 1, 1, 1), degrees)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun aiWithoutSettingsAsksForThem() {
        // No ScoreAiClient config is saved in this test, so the click leads straight to AI_LYRICS
        // with no waiting.
        val activity = pick(quad)
        click(activity.window.decorView, "AI 识谱")
        assertEquals(ScorePage.AI_LYRICS, activity.page)
    }
}
