package com.lanrania.moduledev

import android.graphics.Bitmap
import android.graphics.Canvas
import com.lanrania.module_host.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (README's start command; not one of the tests):
 * launches MainActivity, then for each tab prints the texts on the screen and writes
 * target/start-<tab>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xxhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (tab in 0..2) {
            activity.binding.viewPager.setCurrentItem(tab, false)
            settle()
            val page = activity.binding.viewPager.adapter!!.instantiateItem(activity.binding.viewPager, tab)
                .let { (it as androidx.fragment.app.Fragment).requireView() }
            println("== tab $tab")
            texts(page).forEach(::println)
            texts(activity.binding.magicIndicator).joinToString(" | ").let(::println)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
