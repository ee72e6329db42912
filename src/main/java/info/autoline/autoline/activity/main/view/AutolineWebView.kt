/*
 * A WebView configured in init with a suffixed user agent, JavaScript and storage, which routes
 * each link either into itself or out to a browser or custom tab. File-picker requests and page
 * progress go to the host through Listener, and the picked file comes back only when the host
 * forwards its activity result to onActivityResult. Page script reaches a few annotated methods
 * through a named bridge. The back/forward state plus the last category URL is written to a
 * private file by saveToFile (called from onStop) and read back by restoreFromFile, which rejects
 * a file written on a different SDK level.
 */
package info.autoline.autoline.activity.main.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import info.autoline.autoline.R
import info.autoline.autoline.singleton.Preferences
import info.autoline.autoline.utils.toBundle
import java.io.File
import java.io.FileInputStream
import java.util.Calendar
import java.util.Date
import java.util.Vector
import org.json.JSONException
import org.json.JSONObject

class AutolineWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

	var listener: Listener? = null
	val SETTINGS_FILE_NAME = "webview"
	val ADDITIONAL_PREFERENCES_FILE_NAME = "webview_prefs"
	val PREF_KEY_SAVED_WITH_SDK = "SAVED_WITH_SDK"

	/**
	 * An empty set makes every host count as internal; hosts are matched exactly, so each
	 * subdomain must be listed on its own.
	 */
	val knownDomains = Vector<String>()
	var lastCategoryUrl = ""
	val oAuthURLs = arrayOf("https://accounts.google.", "https://accounts.youtube.com/accounts/SetSID", "https://www.facebook.com/v2.12/dialog/oauth", "https://m.facebook.com/v2.12/dialog/oauth", "https://m.facebook.com/login.php", "https://oauth.vk.com/authorize", "https://login.vk.com", "https://oauth.yandex.ru/authorize", "https://passport.yandex.ru/auth", "https://connect.mail.ru/oauth/authorize", "https://www.linkedin.com/uas/oauth2/authorization")

	/**
	 * Read once at construction from the settings' default agent; shouldOverrideUrlLoading puts it
	 * back before each in-place load.
	 */
	val defaultUserAgent: String = settings.userAgentString + " autoline-android"

	var customTabsSession: CustomTabsSession? = null

	private fun openInBrowser(url: String) {
		val browseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
		listener?.needStartActivity(browseIntent)
	}

	val REQUEST_SELECT_FILE = 100
	val FILECHOOSER_RESULTCODE = 1
	var mUploadMessage: ValueCallback<Uri>? = null
	var uploadMessage: ValueCallback<Array<Uri>>? = null

	/**
	 * Prefix match ignoring case, so any URL that starts with one of the listed entries counts.
	 */
	private fun isOAuthURL(url: String): Boolean{
		oAuthURLs.forEach { oAuthUrl ->
			if(url.startsWith(oAuthUrl, ignoreCase = true)){
				return true
			}
		}

		return false
	}

	init {
		this.settings.userAgentString = defaultUserAgent
		this.settings.javaScriptEnabled = true
		this.settings.databaseEnabled = true
		this.settings.useWideViewPort = true
		this.settings.domStorageEnabled = true

		this.webChromeClient = object : WebChromeClient() {
			override fun onProgressChanged(view: WebView?, newProgress: Int) {
				listener?.onProgressChanged(newProgress)
			}

			protected fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String) {
				mUploadMessage = uploadMsg as ValueCallback<Uri>
				val i = Intent(Intent.ACTION_GET_CONTENT)
				i.addCategory(Intent.CATEGORY_OPENABLE)
				i.type = "image/*"
				listener?.needStartActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
			}

			override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {

				// A previous callback still waiting is answered with null, so the page's earlier
				// chooser is closed before this one takes its place.
				if (uploadMessage != null) {
					uploadMessage!!.onReceiveValue(null)
				}

				uploadMessage = null
				uploadMessage = filePathCallback

				var intent = fileChooserParams.createIntent();
				try {
					listener?.needStartActivityForResult(intent, REQUEST_SELECT_FILE)
				} catch (e: ActivityNotFoundException) {
					// The callback is dropped and false returned so the WebView itself cancels the
					// request.
					uploadMessage = null
					Toast.makeText(context.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
					return false
				}

				return true
			}


			override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
				mUploadMessage = uploadMsg
				val i = Intent(Intent.ACTION_GET_CONTENT)
				i.addCategory(Intent.CATEGORY_OPENABLE)
				i.type = "image/*"
				listener?.needStartActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
			}

			protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
				mUploadMessage = uploadMsg

				val i = Intent(Intent.ACTION_GET_CONTENT)
				i.addCategory(Intent.CATEGORY_OPENABLE)
				i.type = "image/*"

				listener?.needStartActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
			}
		}

		this.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
				val uri = Uri.parse(url)
				val host = uri.host

				// A host outside a non-empty known list leaves the app: listed sign-in URLs go to
				// a custom tab when a session exists, everything else to the browser.
				if (knownDomains.isNotEmpty() && !knownDomains.contains(host)) {
					if (isOAuthURL(url) && customTabsSession != null) {
						val customTabsIntent = CustomTabsIntent.Builder(customTabsSession)
								.setToolbarColor(resources.getColor(R.color.customTabsToolbar))
								.build()

						customTabsIntent.launchUrl(context, Uri.parse(url))
					} else {
						openInBrowser(url)

					}

				} else if (!uri.isOpaque && uri.queryParameterNames.contains("openInBrowser")) {
					// Internal links carrying an openInBrowser query parameter also open outside;
					// opaque URIs such as mailto are skipped here because they cannot be asked for
					// query names.
					openInBrowser(url)
				} else {
					settings.userAgentString = defaultUserAgent
					val appHost = uri.scheme + "://" + uri.host
					Preferences.getInstance(context).saveLastHost(appHost)
					view.loadUrl(url)
				}

				return true
			}

			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Cookies are written to disk after each page so a session survives the
					// process being killed.
					CookieManager.getInstance().flush()
				} else {
					CookieSyncManager.getInstance().sync()
				}
			}
		}

		// Exposes this view's annotated methods to page script as a global object with this name.
		this.addJavascriptInterface(this, "AutolineMobileApp")
	}

	fun onStop() {
		saveToFile()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The request codes must match what the chooser paths passed to
			// needStartActivityForResult: on newer SDKs a Uri array comes from parseResult, on
			// older ones a single Uri, or null unless the result is OK with data.
			if (requestCode == REQUEST_SELECT_FILE) {
				if (uploadMessage != null) {
					uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
					uploadMessage = null
				}
			}
		} else {
			if (requestCode == FILECHOOSER_RESULTCODE) {
				var result: Uri? = null
				if (intent != null && resultCode == Activity.RESULT_OK) {
					result = intent.data
				}

				if (mUploadMessage != null) {
					mUploadMessage!!.onReceiveValue(result)
					mUploadMessage = null
				}
			}
		}
	}

	@JavascriptInterface
	fun onCategoryOpen() {
		// Bridge calls arrive off the UI thread, so reading url is posted to the view's handler.
		handler.post { lastCategoryUrl = this.url }
	}

	@JavascriptInterface
	fun getPushID(): String {
		return Preferences.getInstance(context).getFirebaseRegistrationToken() ?: ""
	}

	@JavascriptInterface
	@Throws(JSONException::class)
	fun fireFirebaseEvent(eventName: String, args: String?) {
		// A null or empty argument string yields an empty Bundle; malformed JSON throws
		// JSONException back to the calling script.
		listener?.logEvent(eventName, if (args != null && args != "") JSONObject(args).toBundle() else Bundle())
	}

	fun genInitialPageURL(): String {
		val locale = resources.configuration.locale.language
		return String.format("https://app-portal.example/determineApplicationLocale?lang=%s", locale)
	}

	/**
	 * File layout is the saved state Bundle, then lastCategoryUrl, then the save time in
	 * milliseconds; restoreFromFile must read them in this same order. The SDK level is recorded
	 * only after a successful write, and any failure is only printed.
	 */
	fun saveToFile() {
		val bundle = Bundle()
		saveState(bundle)

		val file = File(context.filesDir.path + File.separator + SETTINGS_FILE_NAME)

		if (file.exists()) {
			file.delete()
		}

		try {
			val fos = context.openFileOutput(SETTINGS_FILE_NAME, Context.MODE_PRIVATE)

			val p = Parcel.obtain()
			bundle.writeToParcel(p, 0)
			p.writeString(lastCategoryUrl)
			p.writeLong(Date().time)

			fos.write(p.marshall())
			p.recycle()
			fos.close()

			context.getSharedPreferences(ADDITIONAL_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
					.edit()
					.putInt(PREF_KEY_SAVED_WITH_SDK, Build.VERSION.SDK_INT)
					.apply()

		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	fun restoreFromFile(): Boolean {
		val file = File(context.filesDir.path + File.separator + SETTINGS_FILE_NAME)

		if (!file.exists()) {
			return false
		}

		// Parcel bytes are not portable across platform versions, so a file saved under another
		// SDK level, or with no level recorded, is deleted and ignored.
		if (context.getSharedPreferences(ADDITIONAL_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_SAVED_WITH_SDK, 0) != Build.VERSION.SDK_INT) {
			file.delete()
			return false
		}

		try {

			val fis = FileInputStream(file)
			val buf = ByteArray(file.length().toInt())

			fis.read(buf)
			fis.close()

			val p = Parcel.obtain()
			p.unmarshall(buf, 0, buf.size)
			p.setDataPosition(0)

			val bundle = p.readBundle()

			lastCategoryUrl = p.readString()!!

			val saveTime = Calendar.getInstance()
			saveTime.timeInMillis = p.readLong()
			p.recycle()

			val modificationTime: Calendar = Calendar.getInstance()
			// Save time plus one hour is the cutoff: saved at 10:00 and restored at 10:59 restores
			// full state, while at 11:05 only lastCategoryUrl is reloaded, if set.
			saveTime.add(Calendar.HOUR, 1)

			// State saved within the last hour is restored fully, otherwise only the last category is reopened
			if (modificationTime.before(saveTime)) {
				val r = restoreState(bundle)
				// Success means restoreState rebuilt a non-empty history.
				return r != null && r.size > 0
			} else {
				if (lastCategoryUrl == "") {
					return false
				}

				loadUrl(lastCategoryUrl)
				return true
			}

		} catch (e: Exception) {
			e.printStackTrace()
		}

		return false
	}

	fun handleOAuthRedirect(data: Uri) {
		// The first occurrence of the fixed app prefix becomes https, turning the redirect back
		// into a web URL; anything not ending up as https is ignored.
		val url = data.toString().replaceFirst("info.machineryline.machineryline", "https")
		val uri = Uri.parse(url)
		if (!"https".equals(uri.scheme, ignoreCase = true)) {
			return
		}
		// The same known-host rule as link loading applies: an unknown host opens in the browser
		// instead of here.
		if (knownDomains.isNotEmpty() && !knownDomains.contains(uri.host)) {
			openInBrowser(url)
			return
		}
		loadUrl(url)
	}

	/**
	 * Implemented by the host: the second argument of needStartActivityForResult is the request
	 * code that must be passed back into onActivityResult.
	 */
	interface Listener {
		fun needStartActivity(intent: Intent)
		fun needStartActivityForResult(intent: Intent, resultCode: Int)
		fun onProgressChanged(newProgress: Int)
		fun logEvent(eventName: String, args: Bundle)
	}
}
