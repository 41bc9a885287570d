package com.MelmeTra.Fummy.activities

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.utilities.FileUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad

import fi.iki.elonen.NanoHTTPD

import im.delight.android.webview.AdvancedWebView

import app.talvivia.ThemeUtils
import java.net.URLDecoder

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale

class RuffleActivity : AppCompatActivity() {
    lateinit var joiPad: JoiPad
    var server: RuffleServer? = null

    /**
     * JoiPad gets the first look at every hardware key event; events it consumes never reach the
     * WebView or the default dispatch. joiPad is lateinit and is only assigned in onCreate.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (joiPad.handleKeyEvent(event)) return true
        }
        
        return super.dispatchKeyEvent(event)
    }

    lateinit var webview: AdvancedWebView

    /**
     * Desktop Windows Chrome user-agent string, set on the WebView in onCreate and sent with its
     * requests.
     */
    private val userAgent =  "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36"

    @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        window.setFormat(PixelFormat.TRANSPARENT)

        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            .or(View.SYSTEM_UI_FLAG_FULLSCREEN)
            .or(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions

        // Change locale without restarting
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(resources.configuration)

        Locale.setDefault(locale)
        config.setLocale(locale)

        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.applyCurrentTheme(this)
        setContentView(R.layout.activity_nwjs)

        webLayout = findViewById(R.id.nwjsLay)
        webview = findViewById(R.id.nwjsWeb)
        // This connection is the channel the onDown and onUp callbacks below use to send key
        // events into the WebView.
        inputConnection = BaseInputConnection(webview, true)

        // Missing extras fall back to empty strings; an empty gameFolder makes isInsideRoot reject
        // every file request, and the SWF name defaults to main.swf.
        val gameId = intent.getStringExtra("id") ?: ""
        val fileLocation = intent.getStringExtra("gameFolder") ?: ""
        val mainSwfLoc = intent.getStringExtra("execFile") ?: "main.swf"

        webview.settings.userAgentString = userAgent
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

        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        webview.settings.domStorageEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.settings.javaScriptEnabled = true
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.setSupportZoom(true)
        webview.isSoundEffectsEnabled = true
        webview.settings.allowUniversalAccessFromFileURLs = true
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.defaultZoom = WebSettings.ZoomDensity.FAR

        // Only URLs starting with "http" are handed to DownloadManager; blob: or data: URLs show
        // an error dialog instead.
        webview.setDownloadListener(DownloadListener { url: String, _: String?, _: String?, _: String?, _: Long ->
            if(!url.startsWith("http") && !url.startsWith("https")) { //Support for Blob (web downloads)
                MaterialDialog(this).show {
                    title(text = resources.getString(R.string.error))
                    message(text = resources.getString(R.string.blob_not_supported))

                    positiveButton(text = resources.getString(R.string.ok)) {
                        it.dismiss()
                    }
                }
            } else {
                val request: DownloadManager.Request =
                    DownloadManager.Request(Uri.parse(url))

                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    url.split("/").last()
                )

                val downloadManager =
                    getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
            }
        })

        webview.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
                // A null console message is logged as an empty string.
                Log.d("RuffleActivity", cm?.message() ?: "")

                return super.onConsoleMessage(cm)
            }
        })

        webview.isVerticalScrollBarEnabled = false
        webview.isHorizontalScrollBarEnabled = false
        // Drag gestures are consumed here so the page does not scroll or pan, while taps still
        // reach the game.
        webview.setOnTouchListener(MoveEventConsumer);

        val joiPadSettings = JoiPad.Settings().apply {
            gameID = gameId
            gameType = "flash"
            // Opacity and scale default to 100 when the launcher sends no value.
            opacity = intent.getIntExtra("btnOpacity", 100)
            scale = intent.getIntExtra("btnScale", 100)
            cheats = false
            copyText = false

            aKeyCode = intent.getIntExtra("aKeyCode", KeyEvent.KEYCODE_A)
            bKeyCode = intent.getIntExtra("bKeyCode", KeyEvent.KEYCODE_B)
            cKeyCode = intent.getIntExtra("cKeyCode", KeyEvent.KEYCODE_C)
            xKeyCode = intent.getIntExtra("xKeyCode", KeyEvent.KEYCODE_X)
            yKeyCode = intent.getIntExtra("yKeyCode", KeyEvent.KEYCODE_Y)
            zKeyCode = intent.getIntExtra("zKeyCode", KeyEvent.KEYCODE_Z)
            // By default the L and R buttons send Enter and Escape rather than letter keys.
            lKeyCode = intent.getIntExtra("lKeyCode", KeyEvent.KEYCODE_ENTER)
            rKeyCode = intent.getIntExtra("rKeyCode", KeyEvent.KEYCODE_ESCAPE)
        }

        // Each JoiPad button press sends a matching down or up event with the configured key code
        // into the WebView.
        val onDown: (Int) -> Unit = {
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        }

        val onUp: (Int) -> Unit = {
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }

        // The WebView is destroyed before finish; the server itself is stopped later in onDestroy.
        val onClose: () -> Unit = {
            webview.destroy()
            finish()
        }

        joiPad = JoiPad(this, joiPadSettings, webLayout, onDown, onUp, onClose)
        joiPad.setUpControls()

        // The port 4263 here must match the loadUrl below and the address hard-coded in
        // RuffleServer.serve. In NanoHTTPD's start, 5000 is the socket read timeout in
        // milliseconds and false means a non-daemon thread. server is assigned before start, so
        // onDestroy can stop it even if start throws.
        try {
            RuffleServer(4263, fileLocation, mainSwfLoc).also {
                server = it
            }.start(5000, false)

            // index.html is not read from disk; serve builds it to embed the SWF.
            webview.loadUrl("http://127.0.0.1:4263/index.html")
        } catch (ex: Exception) {
            Log.e("RuffleActivity", "The server could not start.", ex)
            MaterialDialog(this).show {
                title(text = resources.getString(R.string.error))
                message(text = ex.message ?: resources.getString(R.string.error))
                positiveButton(text = resources.getString(R.string.ok))
            }
        }
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }

    /**
     * Back does nothing; the game is left through the JoiPad close action.
     */
    override fun onBackPressed() { }

    class RuffleServer(port: Int, var gameFolder: String, var execFile: String)
        : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri

            // Blank URIs fall through to NanoHTTPD's default serve.
            if(!uri.isNullOrBlank()) {
                val fullUrl = "http://127.0.0.1:4263/$uri"
                val root = gameFolder

                Log.d("RuffleActivity", "$uri is requested.")

                var filePath =
                    URLDecoder.decode(fullUrl, "UTF-8")
                    .replace("file://", "")
                    .replace("http://127.0.0.1:4263", root)
                    .replace("\\", "/")
                    .replace("//", "/")

                val file = File(filePath)
                val normalizedFileAssetKey = FileUtils.normalizeAssetKey(file)

                if (file.extension.contains('?')) {
                    normalizedFileAssetKey.substring(
                        0,
                        normalizedFileAssetKey.indexOf('?')
                    )
                }

                // Routes are matched by substring, in order. "ruffle.js.map" must be tested before
                // "ruffle.js", which would also match map requests.
                var webResponse = if(fullUrl.contains("index.html")) {
                    // execFile is inserted as the embed src as it stands; ruffle.js, loaded right
                    // after, is served by the branch below.
                    val swfHtmlDataStr = "<!DOCTYPE html><html><body><embed src=\"" +
                        execFile +
                        "\" width=\"100%\" height=\"100%\"><script src=\"ruffle.js\"></script></body></html>"
                    val swfHtmlData = swfHtmlDataStr.toByteArray()
                    val swfStream = ByteArrayInputStream(swfHtmlData)

                    WebResourceResponse("text/html", "UTF-8", swfStream)
                } else if(fullUrl.contains("ruffle.js.map")) {
                    val mimeType = FileUtils.getMimeType(file)
                    val raw = AlriRa.instance.assets.open("ruffle/ruffle.js.map")

                    WebResourceResponse(mimeType, "UTF-8", raw)
                } else if(fullUrl.contains("ruffle.js")) {
                    val mimeType = FileUtils.getMimeType(file)
                    val raw = AlriRa.instance.assets.open("ruffle/ruffle.js")

                    WebResourceResponse(mimeType, "UTF-8", raw)
                } else if(fullUrl.contains(".wasm")) {
                    // The wasm name is the last path segment of the URL, looked up under the
                    // ruffle folder of the app assets.
                    val loc = fullUrl.substring(fullUrl.lastIndexOf("/") + 1)
                    val raw = AlriRa.instance.assets.open("ruffle/$loc")

                    WebResourceResponse("application/wasm", "ASCII", raw)
                } else if (isInsideRoot(file, root) && file.exists()) {
                    Log.d("RuffleActivity", "${file.name} exists.")

                    val mimeType = FileUtils.getMimeType(file)
                    val stream = FileInputStream(file)

                    WebResourceResponse(mimeType, "UTF-8", stream)
                } else {
                    val headers = mapOf("Content-Length" to "0")
                    val empty = "".toByteArray()
                    val emptyStream = ByteArrayInputStream(empty)

                    WebResourceResponse("text/html", "UTF-8", 404, "Resource not found.", headers, emptyStream)
                }

                // The WebResourceResponse only carries the MIME type and stream here. The
                // NanoHTTPD response is sent with status OK and a length taken from the stream's
                // available() count.
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    webResponse.mimeType,
                    webResponse.data,
                    webResponse.data.available().toLong()
                )
            }

            return super.serve(session)
        }

        private fun isInsideRoot(file: File, root: String): Boolean {
            return try {
                // An empty root (no game folder) holds nothing. Canonical paths resolve ".." and
                // symlinks before comparing.
                if (root.isEmpty()) return false
                val base = File(root).canonicalFile
                val target = file.canonicalFile
                // The trailing "/" keeps sibling folders out: with base /sdcard/game,
                // /sdcard/gameX/a.swf fails the prefix test, and /sdcard/game/../x canonicalizes
                // to /sdcard/x and fails too.
                target == base || target.path.startsWith(base.path.trimEnd('/') + "/")
            } catch (ex: Exception) {
                false
            }
        }
    }

    /**
     * Both fields are assigned in onCreate from the inflated layout and must not be read before
     * it.
     */
    lateinit var inputConnection: BaseInputConnection
    lateinit var webLayout: RelativeLayout
}
