/*
 * Robolectric tests that run MainActivity through its main user paths, from the first page load to
 * session restore, push tokens, analytics and notifications. Each test starts with the Preferences
 * singleton dropped. Shared top-level helpers build activities, reach the web view and advance the
 * main looper on simulated time. Two shadows supply the host behaviour that Robolectric's WebView
 * lacks: parsing a file chooser's result and a UI-thread handler.
 */
package info.autoline.autoline

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.activity.main.view.AutolineWebView
import info.autoline.autoline.service.cloudmessaging.MessagingService
import info.autoline.autoline.singleton.Preferences
import info.autoline.autoline.utils.dipToPixels
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        // Preferences is a process-wide singleton; without this step it would keep the previous
        // test's application and saved host.
        freshPreferences()
    }

    @Test
    fun startsOnTheInitialPageAndFadesTheLoaderOutWhenLoaded() {
        val main = startMain()
        val loader = main.get().findViewById<View>(R.id.loaderView)
        // With no saved host the initial page uses the portal host, and lang=en comes from
        // Robolectric's default locale.
        assertEquals("https://app-portal.example/determineApplicationLocale?lang=en", shadowOf(main.webView).lastLoadedUrl)

        assertEquals(View.VISIBLE, loader.visibility)
        // Reporting 100% progress starts MainActivity's 300 ms fade; idling the looper for one
        // second lets the fade end and set GONE.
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
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
        }
        // A true result tells WebView the callback will be called; the view should already have
        // started the chooser intent for a result.
        assertTrue(main.webView.webChromeClient!!.onShowFileChooser(main.webView, { uploaded = it }, params))

        val chooser = shadowOf(main.get()).nextStartedActivityForResult
        val file = Uri.parse("content://media/photo.jpg")
        // Feeds the chooser result back through the activity, which forwards it to the view;
        // ShadowFileChooserParams turns RESULT_OK plus the data URI into the one-element array the
        // callback receives.
        shadowOf(main.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), uploaded)
    }

    @Test
    @Config(shadows = [ShadowWebViewHandler::class])
    fun restoresTheWholeSessionWithinAnHourAndLaterOnlyTheLastCategory() {
        val first = startMain()
        // Puts /trucks in history before onCategoryOpen, so it is the page recorded as the
        // category that is loaded after the session expires.
        shadowOf(first.webView).pushEntryToHistory("https://app-portal.example/trucks")
        first.webView.onCategoryOpen()
        // Runs the work the view posts through the handler that ShadowWebViewHandler supplies.
        idleMainLooper()
        shadowOf(first.webView).pushEntryToHistory("https://app-portal.example/trucks/42")
        // Stopping reaches the view's onStop through MainActivity, which writes the session to the
        // webview file read on the next start.
        first.pause().stop()

        val second = startMain()
        // The save is recent, so both history entries come back and the view ends on the last one.
        assertEquals(2, second.webView.copyBackForwardList().size)
        assertEquals("https://app-portal.example/trucks/42", second.webView.url)

        // The same state, saved two hours ago
        val file = File(second.get().filesDir, "webview")
        // Reads the file in the layout the test expects: a state bundle, a string, then the save
        // time in epoch milliseconds. It copies the first two unchanged and writes a time two
        // hours earlier.
        val saved = Parcel.obtain().apply { unmarshall(file.readBytes(), 0, file.length().toInt()); setDataPosition(0) }
        val old = Parcel.obtain()
        saved.readBundle()!!.writeToParcel(old, 0)
        old.writeString(saved.readString())
        // Two hours is more than the one-hour window in the test name, so the next start should
        // load only the saved category page.
        old.writeLong(System.currentTimeMillis() - 2 * 60 * 60 * 1000)
        file.writeBytes(old.marshall())
        assertEquals("https://app-portal.example/trucks", shadowOf(startMain().webView).lastLoadedUrl)
    }

    @Test
    fun pageGetsThePushIdAndItsEventsReachAnalytics() {
        val webView = startMain().webView
        // Before any token has arrived, the page sees an empty push id.
        assertEquals("", webView.getPushID())
        // A new token from the messaging service reaches the already running view's getPushID
        // without a restart.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", webView.getPushID())

        // The JSON fields are expected to become bundle entries; logEvent prints them as a
        // key=value map, so the check looks for each pair in any order.
        webView.fireFirebaseEvent("search", "{\"query\":\"trucks\",\"page\":2}")
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg
        assertTrue(logged, logged.startsWith("search {") && "query=trucks" in logged && "page=2" in logged)
    }

    @Test
    fun messageBecomesANotificationThatOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Checks that the manifest registers MessagingService in this package for the messaging
        // event action.
        val registered = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(MessagingService::class.java.name, registered.single().serviceInfo.name)

        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // A message with only a data payload; its title and body keys supply the notification
        // text.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "New offer", "body" to "Tractor")))
        val notifications = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(notifications).allNotifications.single()
        // The channel exists because AutolineApp.onCreate ran for the test application.
        assertNotNull(notifications.getNotificationChannel(AutolineApp.MAIN_NOTIFICATIONS_CHANNEL_ID))
        assertEquals(AutolineApp.MAIN_NOTIFICATIONS_CHANNEL_ID, shown.channelId)
        assertEquals("New offer", shown.extras.getString(Notification.EXTRA_TITLE))
        // The content intent's saved intent targets MainActivity, so tapping the notification
        // opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // Without a data payload the notification block gives the text, and it replaces the shown one
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Price drop", "Truck")))
        assertEquals("Price drop", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dipsScaleByScreenDensity() {
        // xhdpi has density 2.0, so 16 dip becomes 32 pixels.
        assertEquals(32f, RuntimeEnvironment.getApplication().dipToPixels(16f))
    }
}

/** Drops the Preferences singleton that an earlier test's app left, so this test's app gets its own. */
fun freshPreferences() {
    // Relies on Preferences keeping its instance in a static field named INSTANCE; if that field
    // is renamed, getDeclaredField throws.
    Preferences::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/**
 * setup() runs create, start, postCreate, resume and visible, so onCreate's first page load and
 * requests are issued before it returns.
 */
fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Looks the view up on each use, so it belongs to the controller's current activity.
 */
val ActivityController<MainActivity>.webView: AutolineWebView get() = get().findViewById(R.id.webView)

/**
 * Runs tasks that fall due within the given span of simulated time; zero runs only the tasks
 * already due.
 */
fun idleMainLooper(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The host's part of a file chooser, which Robolectric lacks without a WebView provider: the chosen file. */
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
