/*
 * Shows an about page by loading a bundled HTML asset into a WebView, with the short Russian file
 * when AppBuild.ru() is true. Script in the page calls JavaApi, registered as "javaApi", to fetch
 * version, link and made-in strings from a SettingsInfo, or calls enableDebug to flip debug mode
 * and close the screen. A progress dialog stays up until ProgressChromeClient reports 100.
 * onCreateContent creates progressDialog, and both ProgressChromeClient and onBeforeDestroy read
 * it.
 */
package yo.ui.settings

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.IOException
import java.io.InputStream
import rs.core.App
import rs.core.android.readString
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.ui.WindowHelper
import yo.core.AppBuild
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.mp.ui.settings.SettingsInfo
import yo.ui.YoActivity

@SuppressLint("SetJavaScriptEnabled")
/**
 * About activity
 */
class AboutActivity : YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var progressDialog: ProgressDialog
    private var destroyed3: Boolean = false

    private val aboutInfo = SettingsInfo()

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // If layout setup fails with UnsatisfiedLinkError, the screen closes without logging. Any
        // other exception is reported through severe before the screen closes.
        try {
            setContentView(SettingsColorIds.accentColor)
        } catch (e: UnsatisfiedLinkError) {
            finish()
            return
        } catch (e: Exception) {
            severe(e)
            finish()
            return
        }
        WindowHelper.setFullscreen(this, findViewById(SettingsIds.prefTitle))
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        title = LocalizedStrings.translate("About")

        val webView = findViewById<View>(SettingsIds.prefLayout) as WebView
        // For example, AppBuild.ru() true gives "about/about_ru_short.html"; otherwise the path is
        // "about/about.html".
        val fileName = "about/" + if (AppBuild.ru()) "about_ru_short.html" else "about.html"
        var inputStream: InputStream?
        try {
            inputStream = assets.open(fileName)
        } catch (e: IOException) {
            CrashReporter.recordException(e)
            inputStream = null
        }

        val html = inputStream!!.readString()
        val chromeClient = ProgressChromeClient()
        webView.webChromeClient = chromeClient
        val javascriptAPI = JavaApi(applicationContext)
        webView.settings.javaScriptEnabled = true
        // Page scripts reach JavaApi under the name javaApi, and only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(javascriptAPI, "javaApi")

        // isForceDarkAllowed exists only from API 29, so force dark is also gated on that version
        // as well as on the resource flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && resources.getBoolean(yo.os.resources.ColorIds.forceDarkAllowed)) {
            webView.isForceDarkAllowed = true
        }

        // The dialog is shown before loading starts; ProgressChromeClient feeds it progress and
        // dismisses it.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(LocalizedStrings.translate("Please wait..."))
        progressDialog.progress = 0
        progressDialog.show()
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html!!, "text/html", "utf-8", null)
        // The window was made fullscreen earlier, so top padding of the status bar height keeps
        // the content from sitting under the bar.
        val statusBarHeight = WindowHelper.getStatusBarHeight(this)
        val contentView = findViewById<View>(android.R.id.content)
        contentView.setPadding(contentView.paddingLeft, statusBarHeight, contentView.paddingRight, contentView.paddingBottom)
    }

    override fun onBeforeDestroy() {
        destroyed3 = true
        // The guard is needed because onCreateContent returns before creating the dialog when
        // setContentView fails.
        if (::progressDialog.isInitialized) progressDialog.dismiss()
        // The lookup is nullable for the same early-return case; destroy releases the WebView.
        val webView = findViewById<WebView?>(SettingsIds.prefLayout)
        webView?.destroy()
    }

    private inner class JavaApi(context: Context) {

        /**
         * Each call inverts the global flag, so a second call restores the previous mode.
         */
        private fun toggleDebugMode() {
            DebugOptions.isDebugMode = !DebugOptions.isDebugMode
        }

        @JavascriptInterface
        fun enableDebug() {
            // JavaScript bridge calls arrive on a WebView background thread, so the toggle is
            // posted to the app's thread controller before the activity finishes.
            App.getThreadController().post { toggleDebugMode() }
            finish()
        }

        @JavascriptInterface
        fun getBuildVersion(): String {
            return aboutInfo.versionInfo
        }

        @JavascriptInterface
        fun getFacebookString(): String {
            return aboutInfo.facebookLink
        }

        @JavascriptInterface
        fun getForPdaString(): String {
            return aboutInfo.forumLink
        }

        @JavascriptInterface
        fun getMadeInRussia(): String {
            return aboutInfo.getMadeInText()
        }
    }

    private inner class ProgressChromeClient : WebChromeClient() {

        override fun onProgressChanged(webView: WebView, progress: Int) {
            // WebView reports progress from 0 to 100, and reaching 100 closes the dialog.
            progressDialog.progress = progress
            if (progress == 100) {
                progressDialog.dismiss()
            }
            super.onProgressChanged(webView, progress)
        }
    }

}
