/*
 * Robolectric tests of how MainActivity's web view decides where URLs open and where its domain
 * list comes from. They check in-view versus browser links, binding and releasing the Custom Tabs
 * service, sign-in redirects that arrive by intent, and the fetching and caching of known domains.
 * A local HttpServer serves that list and records user agents. A proxied ICustomTabsService behind
 * a Binder lets the bind succeed. ForciblyCachedJsonRequest's parsing is reached by reflection.
 */
package info.autoline.autoline

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.support.customtabs.ICustomTabsService
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSession
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.sun.net.httpserver.HttpServer
import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.singleton.Preferences
import info.autoline.autoline.utils.ForciblyCachedJsonRequest
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshPreferences()
    }

    @Test
    fun linksStayInTheViewOnlyForKnownHosts() {
        val main = startMain()
        val webView = main.webView
        // Calls the client's URL-loading hook directly, as WebView would for a clicked link; the
        // tests check only where the URL ends up.
        fun open(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        // nextStartedActivity removes the oldest started intent, so each call checks the next
        // launch in order.
        fun browserGot(url: String) = shadowOf(main.get()).nextStartedActivity.also { assertEquals(Uri.parse(url), it.data) }

        // While no domains are known every link loads in the view
        open("https://other.example/a")
        assertEquals("https://other.example/a", shadowOf(webView).lastLoadedUrl)
        // Loading a link in the view also saves its scheme and host as the last host, which
        // loadKnownDomains uses later.
        assertEquals("https://other.example", Preferences.getInstance(app).getLastHost())

        webView.knownDomains.add("app-portal.example")
        open("https://app-portal.example/trucks")
        assertEquals("https://app-portal.example/trucks", shadowOf(webView).lastLoadedUrl)
        // A known host still opens in the browser when the query carries openInBrowser=1.
        open("https://app-portal.example/terms?openInBrowser=1")
        browserGot("https://app-portal.example/terms?openInBrowser=1")
        open("https://other.example/b")
        browserGot("https://other.example/b")

        // The sign-in page opens in the browser; without a Custom Tabs session its intent has no
        // session extra.
        val signIn = "https://oauth.vk.com/authorize?client_id=1"
        open(signIn)
        assertFalse(browserGot(signIn).hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // With a session set, the same link opens as a Custom Tab tied to that session.
        webView.customTabsSession = CustomTabsSession.createMockSessionForTesting(ComponentName("org.browser", "Tabs"))
        open(signIn)
        assertTrue(browserGot(signIn).hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // No browser opening loaded anything into the view, so it still shows the last in-view
        // page.
        assertEquals("https://app-portal.example/trucks", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bindsTheBrowsersCustomTabsService() {
        val packages = shadowOf(app.packageManager)
        // Registers a browser for http viewing and a Custom Tabs service in the same package, so
        // CustomTabsClient.getPackageName picks org.browser.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser" } }
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser)
        val tabs = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.browser")
        packages.addResolveInfoForIntent(tabs, ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "org.browser" } })
        // Every boolean-returning service call, newSession among them, answers true and every
        // other call answers null, which is enough to create a session.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICustomTabsService::class.java)) { _, method, _ ->
            if (method.returnType == Boolean::class.java) true else null
        } as ICustomTabsService
        // Returning the proxy from queryLocalInterface lets asInterface use it directly instead of
        // marshalling calls.
        val binder = object : Binder() { override fun queryLocalInterface(descriptor: String) = service }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(tabs, ComponentName("org.browser", "Tabs"), binder)

        val main = startMain()
        // The connection callback arrives on the main looper; idling runs
        // onCustomTabsServiceConnected, which sets the session.
        idleMainLooper()
        assertNotNull(main.webView.customTabsSession)
        main.pause().stop().destroy()
        // Destroying the activity unbinds the one connection that bindCustomTabsService kept.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun signInRedirectComesBackIntoTheView() {
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("info.machineryline.machineryline://app-portal.example/login?code=7"))
        // The manifest must send the custom scheme to MainActivity as singleTask, so later
        // redirects reach onNewIntent instead of a new instance.
        val target = app.packageManager.resolveActivity(redirect, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode)

        val main = startMain(redirect)
        // The redirect's scheme is replaced by https, and the page is loaded in place of the
        // initial page.
        assertEquals("https://app-portal.example/login?code=7", shadowOf(main.webView).lastLoadedUrl)
        main.webView.knownDomains.add("app-portal.example")
        // A redirect to an unknown host that arrives through onNewIntent opens in the browser,
        // like any outside link.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("info.machineryline.machineryline://other.example/login")))
        assertEquals(Uri.parse("https://other.example/login"), shadowOf(main.get()).nextStartedActivity.data)
    }

    @Test
    fun knownDomainsComeFromThePortalAndStayCachedForADay() {
        val agents = mutableListOf<String>()
        val portal = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        portal.createContext("/knownDomains") { exchange ->
            agents += exchange.requestHeaders.getFirst("User-agent")
            val body = """{"domains": ["app-portal.example", "img.example"]}""".toByteArray()
            // no-store would normally stop caching; the list surviving after the server stops
            // shows that ForciblyCachedJsonRequest caches the response anyway.
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        portal.start()
        // With the server saved as the last host, loadKnownDomains requests from it instead of the
        // portal.
        Preferences.getInstance(app).saveLastHost("http://127.0.0.1:${portal.address.port}")

        assertEquals(listOf("app-portal.example", "img.example"), awaitKnownDomains())
        // Exactly one request reached the server.
        assertEquals(listOf("autoline-android"), agents)
        // The second activity still gets the list after the server stops, so the list comes from
        // Volley's cache within the day.
        portal.stop(0)
        assertEquals(listOf("app-portal.example", "img.example"), awaitKnownDomains())
    }

    @Test
    fun onlyParsedResponsesAreCachedAndForTheGivenTime() {
        // A cache time of 60 seconds lets the entry's ttl be checked against the clock.
        val request = ForciblyCachedJsonRequest(60_000, Request.Method.GET, "http://127.0.0.1/", null, Response.Listener {}, Response.ErrorListener {})
        val parse = request.javaClass.getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java).apply { isAccessible = true }
        // parseNetworkResponse is protected, so it is reached by reflection; the no-store header
        // means any cache entry comes from the request's own rule.
        fun parsed(body: String) = parse.invoke(request, NetworkResponse(body.toByteArray(), mapOf("Cache-Control" to "no-store"))) as Response<*>

        val entry = parsed("{}").cacheEntry!!
        // ttl is an absolute time of about now plus 60,000 ms, with one second allowed for elapsed
        // time.
        assertTrue(entry.ttl - System.currentTimeMillis() in 59_000..60_000)
        assertFalse(entry.refreshNeeded())
        // A body that is not JSON fails to parse and is given no cache entry, so an error page is
        // not cached.
        val failed = parsed("<html>")
        assertFalse(failed.isSuccess)
        assertNull(failed.cacheEntry)
    }

    private fun awaitKnownDomains(): List<String> {
        val webView = startMain().webView
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all, idling the looper so
        // Volley's main-thread delivery runs; an empty result makes the caller's assertion fail.
        repeat(100) {
            if (webView.knownDomains.isNotEmpty()) return webView.knownDomains.toList()
            Thread.sleep(50)
            idleMainLooper()
        }
        return emptyList()
    }
}
