package info.autoline.autoline

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.activity.main.view.AutolineWebView
import info.autoline.autoline.singleton.Preferences
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as the launcher does, with the Preferences singleton of an earlier test's app dropped. */
fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
    Preferences::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val ActivityController<MainActivity>.webView: AutolineWebView get() = get().findViewById(R.id.webView)

fun idleMainLooper(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The host's part of a file chooser, which Robolectric lacks without a WebView provider: the chosen file of the result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** The host's part that Robolectric's WebView provider lacks: the handler of the UI thread. */
@Implements(WebView::class)
class ShadowWebViewHandler : ShadowWebView() {
    @Implementation
    protected fun getHandler(): Handler = Handler(Looper.getMainLooper())
}
