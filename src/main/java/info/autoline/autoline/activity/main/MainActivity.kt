/*
 * Hosts the app's web view and its loading overlay, and carries out the view's listener callbacks:
 * it starts activities, logs analytics events and fades the loader out. On creation it picks the
 * first page from a sign-in redirect, a restored session or the initial page. It then fetches the
 * known-domains list into the view and binds a browser's Custom Tabs service, whose session it
 * hands to the view. Lifecycle and activity results are forwarded to the view, and a bound Custom
 * Tabs connection is released in onDestroy.
 */
package info.autoline.autoline.activity.main

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.google.firebase.analytics.FirebaseAnalytics
import info.autoline.autoline.R
import info.autoline.autoline.activity.main.view.AutolineLoaderView
import info.autoline.autoline.activity.main.view.AutolineWebView
import info.autoline.autoline.singleton.Preferences
import info.autoline.autoline.utils.AnimationEndListener
import info.autoline.autoline.utils.ForciblyCachedJsonRequest

class MainActivity : Activity(), AutolineWebView.Listener {

    companion object {
        /**
         * Base URL used for the known-domains request when no last host has been saved.
         */
        private const val PORTAL_HOST = "https://app-portal.example"
        /**
         * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); this is how long the
         * known-domains response is cached.
         */
        private const val KNOWN_DOMAINS_CACHE_TIME_MILLIS = 24 * 60 * 60 * 1000
    }

    private lateinit var webView: AutolineWebView
    private lateinit var loaderView: AutolineLoaderView
    /**
     * Stays null when no Custom Tabs browser is found or binding fails; only a connection that was
     * bound is unbound in onDestroy.
     */
    private var customTabsConnection: CustomTabsServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        loaderView = findViewById(R.id.loaderView)
        webView.listener = this

        // Started by the sign-in redirect: it takes the place of the initial page
        val redirect = intent.data
        if (redirect != null) {
            webView.handleOAuthRedirect(redirect)
        } else if (!webView.restoreFromFile()) {
            webView.loadUrl(webView.genInitialPageURL())
        }

        // Both of these finish asynchronously, after the first page has begun loading; the domain
        // list and the Custom Tabs session are written into the view later.
        loadKnownDomains()
        bindCustomTabsService()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Redirects that arrive while the single-task activity is already running come here
        // instead of through onCreate.
        intent.data?.let { webView.handleOAuthRedirect(it) }
    }

    override fun onDestroy() {
        customTabsConnection?.let { unbindService(it) }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        webView.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadKnownDomains() {
        val host = Preferences.getInstance(this).getLastHost() ?: PORTAL_HOST
        val request = ForciblyCachedJsonRequest(
            KNOWN_DOMAINS_CACHE_TIME_MILLIS, Request.Method.GET, "$host/knownDomains", null,
            Response.Listener { response ->
                val domains = response.getJSONArray("domains")
                // Clearing first makes each response replace the list, so a second response cannot
                // add duplicates of the first.
                webView.knownDomains.clear()
                for (i in 0 until domains.length()) {
                    webView.knownDomains.add(domains.getString(i))
                }
            },
            // On an error knownDomains stays as it is
            Response.ErrorListener { }
        )
        Volley.newRequestQueue(this).add(request)
    }

    private fun bindCustomTabsService() {
        // A null package name means no browser offers Custom Tabs; then nothing is bound and the
        // view keeps a null session.
        val browserPackage = CustomTabsClient.getPackageName(this, null) ?: return
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                webView.customTabsSession = client.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                webView.customTabsSession = null
            }
        }
        // The connection is kept only when binding succeeds, because unbindService throws for a
        // connection that was never bound.
        if (CustomTabsClient.bindCustomTabsService(this, browserPackage, connection)) {
            customTabsConnection = connection
        }
    }

    override fun needStartActivity(intent: Intent) {
        startActivity(intent)
    }

    override fun needStartActivityForResult(intent: Intent, resultCode: Int) {
        startActivityForResult(intent, resultCode)
    }

    override fun onProgressChanged(newProgress: Int) {
        // Only a load that completes while the loader is visible starts a fade. Once the loader is
        // GONE, later loads that reach 100 do nothing. A second 100 during the 300 ms fade
        // restarts the animation.
        if (newProgress == 100 && loaderView.visibility == View.VISIBLE) {
            val fadeOut = AlphaAnimation(1f, 0f)
            fadeOut.duration = 300
            fadeOut.setAnimationListener(object : AnimationEndListener {
                override fun onAnimationEnd(animation: Animation?) {
                    // The animation changes only how the overlay is drawn; setting GONE at its end
                    // removes it from layout and from touch handling.
                    loaderView.visibility = View.GONE
                }
            })
            loaderView.startAnimation(fadeOut)
        }
    }

    override fun logEvent(eventName: String, args: Bundle) {
        FirebaseAnalytics.getInstance(this).logEvent(eventName, args)
    }
}
