/*
 * Runs an HTML game from a folder in a full-screen WebView. onCreate configures the window, locale
 * and WebView, then reads the folder's index.html and rewrites it to include a bundled player
 * script. It loads the result with a file base URL so the page's relative paths resolve inside the
 * folder. A JoiPad overlay turns button presses into key events sent to the WebView through an
 * input connection. Lifecycle callbacks pause and resume the page's audio through _tyrano_player
 * calls and save and restore WebView state.
 */
package com.MelmeTra.Fummy.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.talvivia.web.util.AppJsInterface
import app.talvivia.ThemeUtils
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.utilities.FileUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

class TyranoActivity : AppCompatActivity() {
    private lateinit var webview: WebView
    private var baseUrl: String? = null
    /**
     * False until the first onResume, which follows onCreate and has nothing to resume; only later
     * resumes call resumeAllAudio.
     */
    private var resumedOnce = false
    lateinit var folder: String
    private lateinit var inputConnection: BaseInputConnection
    private lateinit var webLay: RelativeLayout
    /**
     * An empty string, passed as the second argument of AppJsInterface.
     */
    private val jsInterfaceArg: String? = ""
    /**
     * Holds the result of FileUtils.isInExternalStorage for the folder.
     */
    var folderExists: Boolean = true
    /**
     * The app's external files directory joined with the "id" extra.
     */
    var gamePath = ""

    /**
     * Copies the reader line by line, rejoining lines with "\n". At the first "</head>" on a line
     * it inserts the player script tag, for example "<title>x</title></head><body>" becomes
     * "<title>x</title>", the script tag, a newline, then "</head><body>". A page with no
     * "</head>" loads without the script. Read errors are logged and nothing is loaded.
     */
    private fun loadIndexHtml(buf: BufferedReader) {
        try {
            val buffer = StringBuffer()
            var line: String? = buf.readLine()

            while (line != null) {

                if (line.indexOf("</head>") != -1) {
                    buffer.append(line.substringBefore("</head>"))
                    buffer.append("<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>")
                    buffer.append("\n")

                    buffer.append("</head>" + line.substringAfter("</head>"))
                } else {
                    buffer.append(line)
                }

                buffer.append("\n")
                line = buf.readLine()
            }

            val html = buffer.toString()

            // Loading is posted to the UI thread; the base URL lets relative paths in the page
            // resolve against the game folder.
            runOnUiThread(Runnable { webview.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null) })
        } catch (ex: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(ex))
        }
    }

    /**
     * Asks before leaving: yes destroys the WebView and finishes, and no only closes the dialog.
     */
    override fun onBackPressed() {
        MaterialDialog(this)
            .title(R.string.close)
            .message(R.string.close_game_msg)
            .positiveButton(R.string.yes) {
                webview.destroy()
                finish()
            }
            .negativeButton(R.string.no) { dialog -> dialog.cancel() }
            .show()
    }

    @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to come before setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        ThemeUtils.applyCurrentTheme(this)
        // Forces the system language, with no country part, as both the default Locale and this
        // activity's resource locale before the layout is inflated.
        val systemLocale = Resources.getSystem().configuration.locale
        val lang = systemLocale.language
        val locale = Locale(lang)
        val newConfig = Configuration(resources.configuration)
        Locale.setDefault(locale)
        newConfig.setLocale(locale)

        baseContext.resources.updateConfiguration(newConfig, baseContext.resources.displayMetrics)
        setContentView(R.layout.activity_tyrano)

        webLay = findViewById(R.id.webLay)
        webview = findViewById(R.id.aWebView)

        folder = intent.getStringExtra("gameFolder") ?: ""
        folderExists = FileUtils.isInExternalStorage(folder)
        val gameId = intent.getStringExtra("id")

        gamePath = getExternalFilesDir(null)!!.absolutePath + File.separator + gameId

        webview.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        webview.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // With fullEditor true, sendKeyEvent on this connection delivers key events to the
        // WebView; the JoiPad callbacks below use it.
        inputConnection = BaseInputConnection(webview, true)

        val webSettings = webview.settings
        webSettings.blockNetworkImage = false
        webSettings.blockNetworkLoads = false
        webSettings.loadsImagesAutomatically = true

        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = true

        webSettings.builtInZoomControls = true
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.javaScriptEnabled = true
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.setSupportZoom(false)
        webSettings.displayZoomControls = false

        webSettings.allowUniversalAccessFromFileURLs = true

        // Restores the history saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        }

        baseUrl = "file://" + folder + '/'

        val userAgent = webSettings.userAgentString
        // Appends a marker to the default user agent so page scripts can tell they run in this
        // player.
        webSettings.userAgentString = "$userAgent;tyranoplayer-android-1.0"
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.domStorageEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true
        // true also deletes the disk cache, so changed game files are not served from a stale
        // cache.
        webview.clearCache(true)

        val jsInterface = AppJsInterface(this, jsInterfaceArg!!)
        // Page scripts reach the interface as window.appJsInterface.
        webview.addJavascriptInterface(jsInterface, "appJsInterface")

        try {
            val indexFile = File("$folder${File.separator}index.html")
            val fstream = FileInputStream(indexFile)
            val buf = BufferedReader(InputStreamReader(fstream, "UTF-8"))
            // use closes the reader once loadIndexHtml returns or throws; if the file cannot be
            // opened, the error is logged and the WebView stays empty.
            buf.use { loadIndexHtml(it) }
        } catch (e: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(e))
        }

        // Each pad setting comes from an intent extra with a default: type "tyrano", opacity and
        // scale 100, face buttons A, B, C, X, Y and Z, L as Enter and R as Escape.
        val settings = JoiPad.Settings()
        settings.gameID = gameId ?: ""
        settings.gameType = intent.getStringExtra("type") ?: "tyrano"
        settings.opacity = intent.getIntExtra("btnOpacity", 100)
        settings.scale = intent.getIntExtra("btnScale", 100)
        settings.aKeyCode = intent.getIntExtra("aKeyCode", KeyEvent.KEYCODE_A)
        settings.bKeyCode = intent.getIntExtra("bKeyCode", KeyEvent.KEYCODE_B)
        settings.cKeyCode = intent.getIntExtra("cKeyCode", KeyEvent.KEYCODE_C)
        settings.xKeyCode = intent.getIntExtra("xKeyCode", KeyEvent.KEYCODE_X)
        settings.yKeyCode = intent.getIntExtra("yKeyCode", KeyEvent.KEYCODE_Y)
        settings.zKeyCode = intent.getIntExtra("zKeyCode", KeyEvent.KEYCODE_Z)
        settings.lKeyCode = intent.getIntExtra("lKeyCode", KeyEvent.KEYCODE_ENTER)
        settings.rKeyCode = intent.getIntExtra("rKeyCode", KeyEvent.KEYCODE_ESCAPE)

        // The first callback sends ACTION_DOWN on press, the second ACTION_UP on release, and the
        // third destroys the WebView and closes the game.
        JoiPad(
            this, settings, webLay,
            { keyCode -> inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) },
            { keyCode -> inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode)) },
            { webview.destroy(); finish() }
        ).setUpControls()
    }

    override fun onDestroy() {
        webview.destroy()
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
        // Audio is paused through the page script before the WebView itself is paused.
        webview.loadUrl("javascript:_tyrano_player.pauseAllAudio();")
        webview.onPause()
    }

    public override fun onRestoreInstanceState(state: Bundle) {
        super.onRestoreInstanceState(state)
    }

    public override fun onResume() {
        super.onResume()
        if (resumedOnce) {
            webview.loadUrl("javascript:_tyrano_player.resumeAllAudio();")
            webview.onResume()
        } else {
            resumedOnce = true
        }
    }

    public override fun onSaveInstanceState(state: Bundle) {
        // Stores the WebView's back/forward history in the bundle so onCreate can restore it after
        // re-creation.
        webview.saveState(state)
        super.onSaveInstanceState(state)
    }
}
