/*
 * Launches MainActivity under Robolectric with native graphics. It prints the URL the web view was
 * asked to load and whether the loader overlay is showing. It then draws the window into a bitmap
 * and saves it as target/start.png.
 */
package info.autoline.autoline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import info.autoline.autoline.activity.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app in Robolectric: mvn -q test -Dtest=Start (not a test; the plain test command skips it). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Web view asked to load: " + shadowOf(webView).lastLoadedUrl)
        println("Loader shows: " + (activity.findViewById<View>(R.id.loaderView).visibility == View.VISIBLE))

        val window = activity.window.decorView
        // setup() has already laid out the decor view, so its width and height give the bitmap
        // size; native graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }
}
