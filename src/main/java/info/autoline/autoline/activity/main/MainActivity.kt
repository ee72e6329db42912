package info.autoline.autoline.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.google.firebase.analytics.FirebaseAnalytics
import info.autoline.autoline.R
import info.autoline.autoline.activity.main.view.AutolineLoaderView
import info.autoline.autoline.activity.main.view.AutolineWebView
import info.autoline.autoline.utils.AnimationEndListener

class MainActivity : Activity(), AutolineWebView.Listener {

    private lateinit var webView: AutolineWebView
    private lateinit var loaderView: AutolineLoaderView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        loaderView = findViewById(R.id.loaderView)
        webView.listener = this

        if (!webView.restoreFromFile()) {
            webView.loadUrl(webView.genInitialPageURL())
        }
    }

    override fun onStop() {
        super.onStop()
        webView.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView.onActivityResult(requestCode, resultCode, data)
    }

    override fun needStartActivity(intent: Intent) {
        startActivity(intent)
    }

    override fun needStartActivityForResult(intent: Intent, resultCode: Int) {
        startActivityForResult(intent, resultCode)
    }

    override fun onProgressChanged(newProgress: Int) {
        if (newProgress == 100 && loaderView.visibility == View.VISIBLE) {
            val fadeOut = AlphaAnimation(1f, 0f)
            fadeOut.duration = 300
            fadeOut.setAnimationListener(object : AnimationEndListener {
                override fun onAnimationEnd(animation: Animation?) {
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
