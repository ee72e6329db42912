package info.autoline.autoline

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.webkit.WebChromeClient
import info.autoline.autoline.service.cloudmessaging.MessagingService
import info.autoline.autoline.utils.dipToPixels
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheInitialPageAndFadesTheLoaderOutWhenLoaded() {
        val main = startMain()
        val loader = main.get().findViewById<View>(R.id.loaderView)
        assertEquals("https://app-portal.example/determineApplicationLocale?lang=en", shadowOf(main.webView).lastLoadedUrl)

        main.webView.webChromeClient!!.onProgressChanged(main.webView, 60)
        idleMainLooper(1)
        assertEquals(View.VISIBLE, loader.visibility)

        main.webView.webChromeClient!!.onProgressChanged(main.webView, 100)
        idleMainLooper(1)
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun uploadsTheChosenFileToThePage() {
        val main = startMain()
        var uploaded: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
        }
        assertTrue(main.webView.webChromeClient!!.onShowFileChooser(main.webView, { uploaded = it }, params))

        val chooser = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://media/photo.jpg")
        shadowOf(main.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), uploaded)
    }

    @Test
    @Config(shadows = [ShadowWebViewHandler::class])
    fun restoresTheWholeSessionWithinAnHourAndLaterOnlyTheLastCategory() {
        val first = startMain()
        shadowOf(first.webView).pushEntryToHistory("https://app-portal.example/trucks")
        first.webView.onCategoryOpen()
        idleMainLooper()
        shadowOf(first.webView).pushEntryToHistory("https://app-portal.example/trucks/42")
        first.pause().stop()

        val second = startMain()
        assertEquals(2, second.webView.copyBackForwardList().size)
        assertEquals("https://app-portal.example/trucks/42", second.webView.url)

        // The same state, saved two hours ago
        val file = File(second.get().filesDir, "webview")
        val saved = Parcel.obtain().apply { unmarshall(file.readBytes(), 0, file.length().toInt()); setDataPosition(0) }
        val old = Parcel.obtain()
        saved.readBundle()!!.writeToParcel(old, 0)
        old.writeString(saved.readString())
        old.writeLong(System.currentTimeMillis() - 2 * 60 * 60 * 1000)
        file.writeBytes(old.marshall())

        val third = startMain()
        assertEquals("https://app-portal.example/trucks", shadowOf(third.webView).lastLoadedUrl)
    }

    @Test
    fun pageGetsThePushIdAndItsEventsReachAnalytics() {
        val webView = startMain().webView
        assertEquals("", webView.getPushID())
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", webView.getPushID())

        webView.fireFirebaseEvent("search", "{\"query\":\"trucks\",\"page\":2}")
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg
        assertTrue(logged, logged.startsWith("search {") && "query=trucks" in logged && "page=2" in logged)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dipsScaleByScreenDensity() {
        assertEquals(32f, RuntimeEnvironment.getApplication().dipToPixels(16f))
    }
}
