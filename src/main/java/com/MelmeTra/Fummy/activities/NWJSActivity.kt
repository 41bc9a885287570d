/*
 * Hosts an HTML game stored on the device in a full-screen WebView, with a JoiPad on-screen
 * controller whose buttons reach the page as key presses. onCreate turns intent extras into
 * WebView settings and a game folder, shows a placeholder page, and walks the folder on an IO
 * coroutine into a map from normalized keys to absolute paths. When the walk ends, a start page on
 * the local origin at port 4263 is chosen. That page is then served in one of two ways: through
 * shouldInterceptRequest straight from files, or by the nested FileServer, which calls the same
 * FileUtils.interceptRequest. onDestroy cancels the coroutines and stops the server.
 */
package com.MelmeTra.Fummy.activities

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.LogUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad
import fi.iki.elonen.NanoHTTPD
import im.delight.android.webview.AdvancedWebView
import app.talvivia.NwjsApi
import app.talvivia.ThemeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mutil.OnlineDialog
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

/**
 * webview, inputConnection, logFile and joiPad are lateinit and are all assigned in onCreate;
 * dispatchKeyEvent and the JoiPad callbacks read them afterwards.
 */
class NWJSActivity : AppCompatActivity() {
    /**
     * Read from the "debug" extra; when true, device info, console messages, cache timing and
     * server errors are written to logFile.
     */
    var debug: Boolean = false
    /**
     * Chosen in onCreate: log.txt inside the game folder when that folder is on external storage,
     * otherwise logs.txt in a subfolder named by the game id under the app's external files
     * directory.
     */
    lateinit var logFile: File
    lateinit var webview: AdvancedWebView
    lateinit var inputConnection: BaseInputConnection
    lateinit var webLay: RelativeLayout
    /**
     * Overwritten from the "type" extra; "rpgmmv" and "rpgmmz" select folder layout, start page
     * and user agent, and any value containing "rpgm" turns off touch scrolling.
     */
    var gameType: String = "rpgmmv"
    /**
     * Starts empty and is replaced whole by the background walk, so requests intercepted before
     * the walk ends see no cached paths.
     */
    private var pathCache: MutableMap<String, String> = mutableMapOf()
    // Coroutine cancellation
    private val job = SupervisorJob()
    /**
     * Defaults to the main thread; the SupervisorJob keeps a failure in the debug-log coroutine
     * from cancelling the path-cache coroutine, and the reverse.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Local HTTP server bound to the loopback interface; it hands each request URI to
     * FileUtils.interceptRequest with the shared path map. It is built and started only in the
     * completion handler of onCreate, after the path cache exists, and is stopped in onDestroy.
     */
    class FileServer(port: Int, private val gameFolder: String, private val pathMap: Map<String, String>, private val logFile: File, private val debug: Boolean, private val type: String) : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
            val path = session!!.uri
            if (path != null) {
                // Blank URIs, and URIs whose resolved file lies outside gameFolder, skip
                // interception and fall through to NanoHTTPD's default response.
                if (path.isNotBlank() && isInsideGameFolder(path)) {
                    val key = "http://127.0.0.1:4263/" + path
                    val data = FileUtils.interceptRequest(key, gameFolder, pathMap, logFile, debug, type == "rpgmmz")
                    // The content length is the stream's available() count at the moment the
                    // response is built.
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.ACCEPTED, data.mimeType, data.data, data.data.available().toLong())
                }
            }
            return super.serve(session)
        }

        // Canonicalizes both the base and base plus path, which resolves ".." and symbolic links,
        // then accepts the base itself or anything under base plus a separator. With base
        // /sdcard/g, "/a/b.png" gives /sdcard/g/a/b.png and passes, while "/../x" gives /sdcard/x
        // and fails. The trailing separator stops a sibling such as /sdcard/g2 from matching the
        // prefix /sdcard/g.
        private fun isInsideGameFolder(path: String): Boolean {
            val base = File(gameFolder).canonicalFile
            val target = File(base, path).canonicalFile
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            return target.path == base.path || target.path.startsWith(prefix)
        }
    }
    /**
     * Assigned only in the server branch of the completion handler; it stays null when useServer
     * is false.
     */
    var server: FileServer? = null
    /**
     * Read from the "useServer" extra; false keeps all loading inside shouldInterceptRequest, and
     * true hands it to FileServer on port 4263.
     */
    var useServer: Boolean = false
    /**
     * A desktop Chrome string, applied only when gameType is "rpgmmz".
     */
    var userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36"
    /**
     * Steps run in order: window and locale setup, layout inflation, extras, WebView settings and
     * clients, JoiPad, a placeholder page, then the IO path walk. The walk's completion handler
     * picks and loads the real start page; the opt-in covers the three-argument invokeOnCompletion
     * it uses.
     */
    @OptIn(InternalCoroutinesApi::class)
    @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        OnlineDialog.show(this, "http://notice.example")

        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which runs further down, or
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setFormat(PixelFormat.TRANSLUCENT)

        // Runs before any extra is read, so every key the caller sent is logged even if onCreate
        // fails later.
        printBundle()

        val mDecorView = window.decorView
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly,
        // and they hide again without the app resetting these flags.
        mDecorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        //region Change Locale
        val systemLocale: Locale = Resources.getSystem().configuration.locale
        val systemLanguage = systemLocale.getLanguage()
        // Only the language survives: a system locale of pt-BR becomes plain pt. It is set before
        // setContentView so the inflated layout and later getString calls use it.
        val newLocale = Locale(systemLanguage)
        val newConf = Configuration(resources.configuration)
        Locale.setDefault(newLocale)
        newConf.setLocale(newLocale)
        val context = baseContext
        context.resources.updateConfiguration(
            newConf,
            context.resources.displayMetrics
        )
        //endregion

        //-- region Set Theme
        ThemeUtils.applyCurrentTheme(this)
        //-- endregion

        setContentView(R.layout.activity_nwjs)

        // webLay is later handed to JoiPad as the container for its controls.
        webview = findViewById(R.id.nwjsWeb)
        webLay = findViewById(R.id.nwjsLay)
        // JoiPad's key callbacks send their down and up events through this connection, so they
        // are delivered to the webview.
        inputConnection = BaseInputConnection(webview, true)
        //region Intent Extras

        val id = intent.getStringExtra("id") ?: ""

        // An empty path makes every derived path start at the filesystem root; for example,
        // "$gamePath/www" becomes "/www".
        val gamePath = intent.getStringExtra("gameFolder") ?: ""

        gameType = intent.getStringExtra("type") ?: "rpgmmv"

        // Defaults to the game's index.html; a name relative to gamePath is also accepted and is
        // resolved further down.
        var executableFile = intent.getStringExtra("execFile") ?: "$gamePath/index.html"

        // cheats and copyText default to on and are only forwarded to JoiPad.
        val cheats = intent.getBooleanExtra("cheats", true)
        val copyText = intent.getBooleanExtra("copyText", true)

        val useDesktop = intent.getBooleanExtra("desktopMode", false)

        debug = intent.getBooleanExtra("debug", false)
        logFile = if (FileUtils.isInExternalStorage(gamePath)) {
            File("$gamePath/log.txt")
        } else {
            File(getExternalFilesDir(null)!!.absolutePath + File.separator + id + File.separator + "logs.txt")
        }
        if (debug) {
            // Undispatched, so the old log is gone before the path cache below logs to it.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                if (logFile.exists()) {
                    logFile.delete()
                }
                LogUtils.log(logFile, "Brand = ${Build.BRAND}")
                LogUtils.log(logFile, "Model = ${Build.MODEL}")
                LogUtils.log(logFile, "SDK Version = ${Build.VERSION.SDK_INT}")
            }.invokeOnCompletion {
                if (it != null) {
                    // This failure goes to the general log, not logFile, since the failure may lie
                    // in logFile itself.
                    LogUtils.log("Could not write device and game information.")
                }
            }
        }
        // The field's current value, false, is the default when the extra is absent.
        useServer = intent.getBooleanExtra("useServer", useServer)

        //endregion
        //region Validate Path
        if (executableFile.isBlank() || !executableFile.endsWith("html")) {
            // Any name not ending in "html" is replaced: "start.htm" and "" both become
            // "index.html", while the default "$gamePath/index.html" passes unchanged.
            executableFile = "index.html"
        }
        //endregion

        //region User Preferences
        AlriRa.settings.html.getBoolean("uselocalsaves", true)
        //endregion

        if (gameType == "rpgmmz") {
            webview.settings.setUserAgentString(userAgent)
        }

        if (useDesktop) {
            webview.setDesktopMode(true)
        }

        webview.settings.blockNetworkImage = false
        webview.settings.blockNetworkLoads = false
        webview.settings.loadsImagesAutomatically = true

        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.setMixedContentAllowed(true)
        webview.settings.allowUniversalAccessFromFileURLs = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webview.settings.safeBrowsingEnabled = false
        }

        webview.settings.setBuiltInZoomControls(true)
        webview.settings.setDisplayZoomControls(false)

        webview.settings.setDomStorageEnabled(true)

        webview.settings.setLoadsImagesAutomatically(true)
        // Lets game audio start from script without a tap.
        webview.settings.setMediaPlaybackRequiresUserGesture(false)
        webview.settings.setJavaScriptEnabled(true)
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webview.settings.setSupportZoom(true)
        webview.setSoundEffectsEnabled(true)
        webview.settings.setAllowUniversalAccessFromFileURLs(true)

        // Wide viewport with overview mode lays the page out at its own viewport width and zooms
        // out to fit the screen.
        webview.settings.setUseWideViewPort(true)
        webview.settings.setLoadWithOverviewMode(true)
        webview.settings.setDefaultZoom(WebSettings.ZoomDensity.FAR)

        // Only http and https links go to DownloadManager; anything else, such as a blob: URL,
        // gets an error dialog. The saved name is the text after the last slash, so a path ending
        // in /a/save.zip is saved as save.zip in the public Downloads folder.
        webview.setDownloadListener { url, _, _, _, _ ->
            if (url.startsWith("http") || url.startsWith("https")) {
                val request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    url.split("/").last()
                )

                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
            } else {
                MaterialDialog(this)
                    .title(text = getString(R.string.error))
                    .message(text = getString(R.string.blob_not_supported))
                    .positiveButton(text = getString(R.string.ok)) {
                        it.dismiss()
                    }
                    .show()
            }
        }

        // gameFolder is used only for NwjsApi; gamePath still drives interception, the path cache
        // and the server. For rpgmmv, "/g" becomes "/g/www" and "/g/www" stays as it is; for
        // rpgmmz, the folder holding js/rmmz_core.js wins, otherwise its www subfolder is used.
        val gameFolder = if (gameType == "rpgmmv") {
            if (gamePath.endsWith("/www")) {
                File(gamePath)
            } else {
                File("$gamePath/www")
            }
        } else if (gameType == "rpgmmz") {
            if (File("$gamePath/js/rmmz_core.js").exists()) {
                File(gamePath)
            } else {
                File("$gamePath/www")
            }
        } else {
            File(gamePath)
        }

        // Exposes NwjsApi to page scripts as the global object NWJSApi.
        webview.addJavascriptInterface(NwjsApi(this, gameFolder, id), "NWJSApi")

        if (debug) {
            // Only in debug mode: each console line is written to logFile with its source and line
            // number, and returning true marks it handled.
            webview.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    val message = consoleMessage.message() + " from " + consoleMessage.sourceId() + " line " + consoleMessage.lineNumber()
                    LogUtils.log(logFile, message)
                    return true
                }
            }
        }

        webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                // While the uselocalsaves setting is on (the default), the NWJS.js asset is read
                // afresh and evaluated on every page start, including the caching placeholder.
                if (AlriRa.settings.html.getBoolean("uselocalsaves", true)) {
                    if (view != null) {
                        view.evaluateJavascript(
                            this@NWJSActivity.assets.open("NWJS.js").bufferedReader()
                                .use { it.readText() },
                            null
                        )
                    }
                }

                super.onPageStarted(view, url, favicon)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Called for every resource the WebView loads. Without the server, URLs containing
                // the loopback address or starting with "file" are answered by interceptRequest
                // from gamePath and the current pathCache; the caching asset page is one of these.
                // If interceptRequest throws, or the URL is another kind, or the server is in use,
                // the default null lets the WebView fetch the resource normally.
                val url = request?.url?.toString()
                if (!useServer) {
                    if (url!!.contains("127.0.0.1") || url.startsWith("file")) {
                        try {
                            return FileUtils.interceptRequest(
                                url,
                                gamePath,
                                pathCache,
                                logFile,
                                debug,
                                gameType == "rpgmmz"
                            )
                        } catch (exception: Exception) {
                            return super.shouldInterceptRequest(view, request)
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        // contains matches both rpgmmv and rpgmmz; MoveTouchFilter then swallows drag moves, so
        // touch cannot scroll the page while taps still reach it.
        if (gameType.contains("rpgm")) {
            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false
            webview.setOnTouchListener(MoveTouchFilter)
        }

        // JoiPad receives settings from extras, the container layout, and three callbacks: key
        // down, key up and exit.
        this.joiPad = JoiPad(
            this@NWJSActivity,
            JoiPad.Settings().apply {
                gameID = id
                // Inside apply, a bare gameType means the Settings property, so the activity's
                // field needs the qualified this; likewise this.cheats is the Settings property
                // and cheats is the local val.
                gameType = this@NWJSActivity.gameType
                opacity = intent.getIntExtra("btnOpacity", 100)
                scale = intent.getIntExtra("btnScale", 100)
                this.cheats = cheats
                this.copyText = copyText
                aKeyCode = intent.getIntExtra("aKeyCode", KeyEvent.KEYCODE_A)
                bKeyCode = intent.getIntExtra("bKeyCode", KeyEvent.KEYCODE_B)
                cKeyCode = intent.getIntExtra("cKeyCode", KeyEvent.KEYCODE_C)
                xKeyCode = intent.getIntExtra("xKeyCode", KeyEvent.KEYCODE_X)
                yKeyCode = intent.getIntExtra("yKeyCode", KeyEvent.KEYCODE_Y)
                zKeyCode = intent.getIntExtra("zKeyCode", KeyEvent.KEYCODE_Z)
                // L and R default to Enter and Escape rather than to letter keys.
                lKeyCode = intent.getIntExtra("lKeyCode", KeyEvent.KEYCODE_ENTER)
                rKeyCode = intent.getIntExtra("rKeyCode", KeyEvent.KEYCODE_ESCAPE)
            },
            webLay,
            { keyCode: Int -> this.inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) },
            { keyCode: Int -> this.inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode)) },
            {
                // This exit callback holds the only finish call in the activity, because back
                // presses are ignored.
                this@NWJSActivity.webview.destroy()
                this@NWJSActivity.finish()
            }
        )

        joiPad.setUpControls()

        // The bundled caching page shows while the IO walk below builds pathCache; the completion
        // handler replaces it with the real start page.
        webview.loadUrl("file:///android_asset/caching.html")

        // Walks gamePath top-down and recursively, including the root and every directory, and
        // maps FileUtils.normalizeAssetKey of each entry to its absolute path.
        scope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            val folder = File(gamePath)
            var cache: MutableMap<String, String> = LinkedHashMap()
            var cacheSize = 0
            try {
                for (file in folder.walk()) {
                    // cacheSize counts walked entries, so it exceeds the map size when two entries
                    // normalize to the same key; the one walked later wins.
                    cacheSize++
                    cache[FileUtils.normalizeAssetKey(file)] = file.absolutePath
                }
                LogUtils.log("$cacheSize paths are cached.")
            } catch (exception: Exception) {
                // A failure mid-walk drops the partial map, leaving pathCache empty rather than
                // half filled.
                cache = LinkedHashMap()
            }
            // A single assignment after the walk; this map is the one FileServer receives later.
            pathCache = cache
            if (debug) {
                val cacheDuration = System.currentTimeMillis() - startTime
                LogUtils.log(logFile, "Path caching took $cacheDuration")
            }
        }.invokeOnCompletion(onCancelling = false, invokeImmediately = true) {
            // Runs whether the walk succeeded or threw, so the game still loads without a cache;
            // invokeImmediately runs it at once if the job has already finished. It may run off
            // the main thread, hence runOnUiThread before the WebView is touched.
            if (it != null && debug) {
                LogUtils.log(logFile, "Could not create path cache")
                LogUtils.log(logFile, Log.getStackTraceString(it))
            }
            runOnUiThread {
                // For rpgmmv, the start page is www/index.html when that file exists under
                // gamePath, otherwise the root index.html; rpgmmz prefers the root index.html.
                val executableUri = if (gameType == "rpgmmv") {
                    val htmlFile = File("$gamePath/www/index.html")
                    if (!htmlFile.exists()) {
                        "http://127.0.0.1:4263/index.html"
                    } else {
                        "http://127.0.0.1:4263/www/index.html"
                    }
                } else if (gameType == "rpgmmz") {
                    val htmlFile = File("$gamePath/index.html")
                    if (htmlFile.exists()) {
                        "http://127.0.0.1:4263/index.html"
                    } else {
                        "http://127.0.0.1:4263/www/index.html"
                    }
                } else {
                    // For other types: when executableFile exists as given, for example gamePath
                    // /g and executableFile /g/app/main.html, the "/g/" prefix is stripped,
                    // leaving app/main.html. Otherwise a name relative to gamePath is used as it
                    // is, then index.html, and finally main.html even if that file is absent.
                    if (File(executableFile).exists()) {
                        "http://127.0.0.1:4263/" + executableFile.replace("$gamePath/", "")
                    } else {
                        if (File("$gamePath${File.separator}$executableFile").exists()) {
                            "http://127.0.0.1:4263/$executableFile"
                        } else {
                            if (File("$gamePath/index.html").exists()) {
                                "http://127.0.0.1:4263/index.html"
                            } else {
                                "http://127.0.0.1:4263/main.html"
                            }
                        }
                    }
                }

                // Written to logFile even outside debug mode.
                LogUtils.log(logFile, "Executable File URI = $executableUri")

                // The server's root is the game folder, as interceptRequest's is, so the page keeps
                // its whole path below it.
                val uriFix = executableUri.removePrefix("http://127.0.0.1:4263/")

                if (useServer) {
                    if (debug) {
                        LogUtils.log(logFile, "Starting HTTP Server...")
                    }
                    try {
                        // Serves gamePath, not gameFolder, with the finished pathCache; start
                        // throws into the catch below if port 4263 cannot be bound.
                        server = FileServer(4263, gamePath, pathCache, logFile, debug, gameType)
                        // The first argument is the socket read timeout in milliseconds; false
                        // keeps the server thread non-daemon.
                        server!!.start(5000, false)
                        webview.loadUrl("http://127.0.0.1:4263/$uriFix")
                    } catch (exception: Exception) {
                        // Stack traces go to logFile in debug mode and to the general log
                        // otherwise; a dialog then shows the message, and the WebView stays on the
                        // caching page.
                        if (debug) {
                            LogUtils.log(logFile, Log.getStackTraceString(exception))
                        } else {
                            LogUtils.log(Log.getStackTraceString(exception))
                        }
                        MaterialDialog(this@NWJSActivity)
                            .title(text = getString(R.string.error))
                            .message(text = exception.message ?: getString(R.string.error))
                            .positiveButton(text = getString(R.string.ok))
                            .show()
                    }
                } else {
                    // Without the server, the WebView requests the local-origin URL and
                    // shouldInterceptRequest answers it from files.
                    webview.loadUrl(executableUri)
                }
            }
        }
    }

    /**
     * Assigned near the end of onCreate; dispatchKeyEvent reads it for every key event.
     */
    lateinit var joiPad: JoiPad

    /**
     * Key events go to joiPad first; only the ones it does not handle reach normal dispatch and,
     * through it, the WebView.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (joiPad.handleKeyEvent(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Coroutine cancellation
        job.cancel()
        // The server is stopped only when one was created.
        if (useServer) {
            if (server != null) {
                server!!.stop()
            }
        }
        super.onDestroy()
    }

    /**
     * Logs each extra's name at error level and its value at debug level. Known flag keys are read
     * as booleans, defaulting to false; button and key-code keys are read as ints, defaulting to
     * 0; every other key is read as a string.
     */
    fun printBundle() {
        val extras = intent.extras
        if (extras == null) return
        for (key in extras.keySet()) {
            Log.e("RPGM keys", key)
            if (TextUtils.equals(key, "useServer")
                || TextUtils.equals(key, "debug")
                || TextUtils.equals(key, "desktopMode")
                || TextUtils.equals(key, "cheats")
                || TextUtils.equals(key, "copyText")
            ) {
                Log.d("RPGM keys", key + " = " + intent.getBooleanExtra(key, false))
            } else if (TextUtils.equals(key, "btnOpacity")
                || TextUtils.equals(key, "btnScale")
                || TextUtils.equals(key, "aKeyCode")
                || TextUtils.equals(key, "bKeyCode")
                || TextUtils.equals(key, "cKeyCode")
                || TextUtils.equals(key, "xKeyCode")
                || TextUtils.equals(key, "yKeyCode")
                || TextUtils.equals(key, "zKeyCode")
                || TextUtils.equals(key, "lKeyCode")
                || TextUtils.equals(key, "rKeyCode")
            ) {
                Log.d("RPGM keys", key + " = " + intent.getIntExtra(key, 0))
            } else {
                Log.d("RPGM keys", key + " = " + intent.getStringExtra(key))
            }
        }
    }

    /**
     * Left empty, so the back key neither leaves nor navigates the game; exiting goes through
     * JoiPad's exit callback.
     */
    override fun onBackPressed() {

    }
}
