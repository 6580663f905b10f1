/*
 * Launches the app the way its host does: it takes the launcher intent from the package manager
 * and starts it in a TV-sized Robolectric screen with native graphics. It waits for the screen to
 * settle, prints every text and editable text in the unmerged semantics tree, and writes a PNG of
 * the decor view.
 */
package com.priviro.iptv.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host does: the launcher activity that the manifest names, on a TV-sized
 * screen. Prints the texts of the settled main screen and writes target/main-screen.png.
 * Run with `mvn test -Dtest=StartApp` (not part of the default test run).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The `!!` fails the run if the manifest names no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        println("Başlatılan etkinlik: ${launch.component?.className}")
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            rule.waitForIdle()
            // The sleep gives background loading real time; the second waitForIdle then settles
            // the recompositions that loading triggered.
            Thread.sleep(1_500)
            rule.waitForIdle()
            val texts = mutableListOf<String>()
            // Walks depth-first, so texts are listed in tree order; editable texts are bracketed
            // to set fields apart from labels.
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.children.forEach(::walk)
            }
            walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("Ekrandaki metinler:\n" + texts.joinToString("\n") { "  $it" })
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's size, and NATIVE graphics mode makes view.draw
                // produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory of the test run.
                val out = File("target/main-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Ekran görüntüsü: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
            }
        }
    }
}
