/*
 * Exercises NWJSActivity and its helpers for MV, MZ and HTML games. mvGame and the temp folders
 * build tiny game trees, and LauncherUtils.createLaunchIntent starts the player. The tests then
 * inspect the WebView shadow, call its client's shouldInterceptRequest through request, or fetch
 * from the local server at port 4263 with httpGet. FileUtils.interceptRequest and NwjsApi are also
 * called directly to pin down file lookup, plugin injection and where a game's writes land.
 * Settings changes go through AlriRa.settings and affect every later request in the same test.
 */
package com.MelmeTra.Fummy.players

import android.net.Uri
import android.os.Environment
import android.view.InputDevice
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.NWJSActivity
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.PrimitiveData
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.LauncherUtils
import app.talvivia.NwjsApi
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** GET on 127.0.0.1; returns the status and the body ("" when the server sends none). */
fun httpGet(path: String): Pair<Int, String> {
    // Always port 4263, the port that the player's loaded URLs use in these tests.
    val connection = URL("http://127.0.0.1:4263$path").openConnection() as HttpURLConnection
    connection.connectTimeout = 5000
    connection.readTimeout = 5000
    return try {
        val code = connection.responseCode
        // Responses with code 400 and up carry their body on the error stream, which may be null,
        // in which case the body is an empty string.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        code to (stream?.readBytes()?.let { String(it) } ?: "")
    } finally {
        // Disconnect runs even when responseCode throws, as it does when nothing is listening.
        connection.disconnect()
    }
}

/**
 * A bare GET request for any URL, enough to call the client's shouldInterceptRequest directly.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * Reads the whole response body, decoded with the platform default charset.
 */
fun WebResourceResponse.text() = String(data.readBytes())

/** The MV/MZ/HTML player. */
class NwjsPlayerTest : AppTest() {
    // A plugins.js that lists one plugin, Own; intercepted copies gain the bundled plugins ahead
    // of it.
    private val plugins = "var \$plugins =\n[\n{\"name\":\"Own\",\"status\":true,\"description\":\"\",\"parameters\":{}}\n];\n"

    // Lays out the www tree of an MV game with index.html, plugins.js and a data file; the folder
    // defaults to a new temp dir.
    private fun mvGame(folder: File = Files.createTempDirectory("mv").toFile()): Game {
        File(folder, "www/js").mkdirs()
        File(folder, "www/index.html").writeText("<html></html>")
        File(folder, "www/js/plugins.js").writeText(plugins)
        File(folder, "www/data").mkdirs()
        File(folder, "www/data/Map001.json").writeText("{}")
        return Game("My MV", "mymv", folder.absolutePath, "", "", "1", "rpgmmv")
    }

    @Test
    fun mvGameOpensFromItsLaunchIntent() {
        val game = mvGame()
        val controller = Robolectric.buildActivity(NWJSActivity::class.java, LauncherUtils.createLaunchIntent(app, game)).setup()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.nwjsWeb)
        val shadow = shadowOf(webView)
        assertTrue(shadow.getJavascriptInterface("NWJSApi") is NwjsApi)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && !mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContentMode)
        }
        assertNotNull(activity.findViewById(R.id.aButton))
        // the caching page first, then the game's index once the path cache is built
        waitFor { shadow.lastLoadedUrl == "http://127.0.0.1:4263/www/index.html" }

        val client = shadow.webViewClient
        // onPageStarted is called by hand, and afterwards the last evaluated script must name
        // NWJSApi.
        client.onPageStarted(webView, shadow.lastLoadedUrl, null)
        assertTrue(shadow.lastEvaluatedJavascript.contains("NWJSApi"))
        // plugins.js comes back with JoiMV added. Below it, MAP001.json is still found although
        // the file is Map001.json.
        val served = client.shouldInterceptRequest(webView, request("http://127.0.0.1:4263/www/js/plugins.js"))!!
        assertTrue(served.text().contains("\"name\":\"JoiMV\""))
        // the path cache finds a file whose name differs in case
        assertEquals("{}", client.shouldInterceptRequest(webView, request("http://127.0.0.1:4263/www/data/MAP001.json"))!!.text())
        // a physical gamepad's keys go to the pad
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A).apply { source = InputDevice.SOURCE_GAMEPAD }))

        // Destroying the activity runs its cleanup before the scope check.
        controller.pause().stop().destroy()
        // closing a game keeps the app-wide scope alive
        assertTrue(AlriRa.job.isActive)
    }

    @Test
    fun useServerServesTheGameOverHttpUntilClosedAndDebugWritesTheLog() {
        // Both settings are written into the app-wide maps before the player starts.
        AlriRa.settings.html["useServer"] = PrimitiveData(null, null, true)
        AlriRa.settings.rpg["debug"] = PrimitiveData(null, null, true)
        // The debug log is later read from this same game folder.
        val game = mvGame(File(Environment.getExternalStorageDirectory(), "Games/mv"))
        val controller = Robolectric.buildActivity(NWJSActivity::class.java, LauncherUtils.createLaunchIntent(app, game)).setup()
        try {
            val shadow = shadowOf(controller.get().findViewById<WebView>(R.id.nwjsWeb))
            waitFor { shadow.lastLoadedUrl == "http://127.0.0.1:4263/www/index.html" }
            val (code, body) = httpGet("/www/js/plugins.js")
            assertTrue(code in 200..299)
            assertTrue(body.contains("\"name\":\"Cheat_Menu\""))
            // A path that climbs out with ../ is answered with 404, not with a file outside the
            // game.
            assertEquals(404, httpGet("/../../etc/passwd").first)
        } finally {
            controller.pause().stop().destroy()
        }
        // After destroy the server no longer answers, so the request throws.
        assertTrue(runCatching { httpGet("/www/index.html") }.isFailure)
        val log = File(game.folder, "log.txt")
        // The log may appear after destroy returns, hence the wait; it holds the server start line
        // and device details such as Brand.
        waitFor { log.exists() && log.readText().contains("Starting HTTP Server") }
        assertTrue(log.readText().contains("Brand = "))

        // a start page in a subfolder keeps its path on the server
        val html = Files.createTempDirectory("html").toFile()
        File(html, "sub").mkdirs()
        File(html, "sub/start.html").writeText("<html>sub</html>")
        val htmlController = Robolectric.buildActivity(NWJSActivity::class.java,
            LauncherUtils.createLaunchIntent(app, Game("H", "h", html.absolutePath, "sub/start.html", "", "1", "html"))).setup()
        try {
            // The start page sub/start.html is loaded at the same relative path on the server.
            waitFor { shadowOf(htmlController.get().webview).lastLoadedUrl == "http://127.0.0.1:4263/sub/start.html" }
            assertEquals("<html>sub</html>", httpGet("/sub/start.html").second)
        } finally {
            htmlController.pause().stop().destroy()
        }
    }

    @Test
    fun mzAndHtmlGamesOpenTheirOwnPages() {
        val mz = Files.createTempDirectory("mz").toFile()
        File(mz, "js").mkdirs()
        File(mz, "js/rmmz_core.js").writeText("")
        File(mz, "index.html").writeText("<html></html>")
        val mzPlayer = start<NWJSActivity>(LauncherUtils.createLaunchIntent(app, Game("MZ", "mz", mz.absolutePath, "", "", "1", "rpgmmz")))
        waitFor { shadowOf(mzPlayer.webview).lastLoadedUrl == "http://127.0.0.1:4263/index.html" }
        // The MZ player applies its own userAgent property to the WebView settings.
        assertEquals(mzPlayer.userAgent, mzPlayer.webview.settings.userAgentString)
        // For MZ, which has no www folder, the api's exec dir is the game folder itself.
        assertEquals(mz.absolutePath, (shadowOf(mzPlayer.webview).getJavascriptInterface("NWJSApi") as NwjsApi).execDir())

        val html = Files.createTempDirectory("html").toFile()
        File(html, "start.html").writeText("<html></html>")
        val htmlPlayer = start<NWJSActivity>(LauncherUtils.createLaunchIntent(app, Game("H", "h", html.absolutePath, "start.html", "", "1", "html")))
        waitFor { shadowOf(htmlPlayer.webview).lastLoadedUrl == "http://127.0.0.1:4263/start.html" }
    }

    // Calls the request hook directly, with the folder as root and its log.txt as the log; mz
    // switches on MZ handling of plugins.js.
    private fun intercept(url: String, folder: File, mz: Boolean = false) =
        FileUtils.interceptRequest(url, folder.absolutePath, emptyMap(), File(folder, "log.txt"), false, mz)

    @Test
    fun pluginsJsGetsTheBundledPluginsBySettings() {
        val folder = Files.createTempDirectory("p").toFile()
        File(folder, "js").mkdirs()
        File(folder, "js/plugins.js").writeText(plugins)
        // Lists plugin names in the order they appear in the served plugins.js.
        fun names(mz: Boolean) = Regex("\"name\":\"(\\w+)\"").findAll(intercept("file://$folder/js/plugins.js", folder, mz).text())
            .map { it.groupValues[1] }.toList()
        // Traced: by default MV gets JoiMV and Cheat_Menu before Own, while MZ gets Own alone.
        // copyText adds CopyText for MV and CopyTextMZ for MZ.
        assertEquals(listOf("JoiMV", "Cheat_Menu", "Own"), names(false))
        assertEquals(listOf("Own"), names(true))
        AlriRa.settings.rpg["copyText"] = PrimitiveData(null, null, true)
        assertEquals(listOf("JoiMV", "Cheat_Menu", "CopyText", "Own"), names(false))
        assertEquals(listOf("CopyTextMZ", "Own"), names(true))
        AlriRa.settings.html["uselocalsaves"] = PrimitiveData(null, null, false)
        // With uselocalsaves off, and copyText still on, MV gets only Cheat_Menu before Own, and
        // MZ gets the file byte for byte.
        assertEquals(listOf("Cheat_Menu", "Own"), names(false))
        assertEquals(plugins, intercept("file://$folder/js/plugins.js", folder, true).text())
    }

    @Test
    fun gameFilesHooksFallbacksAndTheFolderLimit() {
        val root = Files.createTempDirectory("g").toFile()
        val folder = File(root, "game")
        for (path in listOf("img/system/Loading.png", "audio/bgm/Theme.ogg", "img/pictures/Actor1.rpgmvp", "main.html", "data/Map.json"))
            // Each file holds its own relative path as text, so a response shows which file served
            // it.
            File(folder, path).apply { parentFile.mkdirs(); writeText(path) }
        // secret.txt sits beside the game folder, outside the root that requests may reach.
        File(root, "secret.txt").writeText("secret")
        val url = "http://127.0.0.1:4263"
        fun asset(name: String) = String(app.assets.open(name).readBytes())

        assertEquals("data/Map.json", intercept("$url/data/Map.json", folder).text())
        // Bundled plugin files come from the app's rpgm assets instead of the game, and
        // KhasCore.js is answered with an empty body.
        assertEquals(asset("rpgm/JoiMV.js"), intercept("$url/js/plugins/JoiMV.js", folder).text())
        assertEquals(asset("rpgm/Cheat_Menu.css"), intercept("$url/js/plugins/Cheat_Menu.css", folder).text())
        assertEquals("", intercept("$url/js/plugins/KhasCore.js", folder).text())
        assertEquals(asset("rpgm/Loading.png"), intercept("$url/img/system/Loading.png", folder).text())
        // missing files: a twin with another extension, then placeholders
        assertEquals("main.html", intercept("$url/index.html", folder).text())
        assertEquals("audio/bgm/Theme.ogg", intercept("$url/audio/bgm/Theme.m4a", folder).text())
        // With no twin at all, images and sounds get the null.png and null.ogg placeholders, and a
        // missing .rpgmvp gets the other .rpgmvp in its folder.
        assertEquals(asset("null.png"), intercept("$url/img/faces/None.png", folder).text())
        assertEquals(asset("null.ogg"), intercept("$url/audio/se/None.ogg", folder).text())
        assertEquals("img/pictures/Actor1.rpgmvp", intercept("$url/img/pictures/Actor2.rpgmvp", folder).text())
        for (missing in listOf("$url/data/None.json", "$url/../secret.txt", "file://$root/secret.txt"))
            // A missing data file, a ../ climb and a file URL outside the folder all give 404; the
            // URL doubles as the failure message.
            assertEquals(missing, 404, intercept(missing, folder).statusCode)
    }

    @Test
    fun nwjsApiKeepsFilesAndSavesInTheGameOrAppFolder() {
        val external = File(Environment.getExternalStorageDirectory(), "Games/ext/www").apply { mkdirs() }
        // The api is bound to a www folder under external storage, with the id ext.
        val inside = NwjsApi(app, external, "ext")
        assertEquals("", inside.getClipboard())
        // An absolute path inside the folder and a relative one reach the same file, so a write
        // followed by an append gives 12.
        inside.writeFileSync("${external.absolutePath}/data/a.txt", "1")
        inside.appendFileSync("data/a.txt", "2")
        assertEquals("12", inside.readFileSync("data/a.txt"))
        assertEquals("12", File(external, "data/a.txt").readText())
        // The climbing path ends up inside the folder, as escape.txt.
        inside.writeFileSync("../../escape.txt", "x")
        assertTrue(File(external, "escape.txt").exists())
        assertTrue(inside.existsSync("data/a.txt") && inside.isFile("data/a.txt") && inside.isDir("data"))
        inside.mkdirSync("data/sub")
        assertEquals(listOf("a.txt", "sub"), JSONArray(inside.readdirSync("data")).let { a -> (0 until a.length()).map { a.getString(it) }.sorted() })
        inside.renameFileSync("data/a.txt", "data/b.txt")
        inside.unlinkSync("data/b.txt")
        assertTrue(!inside.existsSync("data/a.txt") && !inside.existsSync("data/b.txt"))
        // Saves go into the save subfolder of the bound folder.
        inside.saveFile("file1.rpgsave", "save")
        assertEquals("save", File(external, "save/file1.rpgsave").readText())
        assertTrue(inside.isFileExists("file1.rpgsave"))
        assertEquals("save", inside.getFile("file1.rpgsave"))
        inside.removeFile("file1.rpgsave")
        assertTrue(!inside.isFileExists("file1.rpgsave"))
        // an absolute path in the folder above www is a path in the game folder
        inside.writeFileSync("${external.parent}/save/config.rpgsave", "cfg")
        // The write above, aimed at the parent's save folder, landed in www/save; the removed
        // file1 now reads as empty.
        assertEquals("cfg", File(external, "save/config.rpgsave").readText())
        assertEquals("", inside.getFile("file1.rpgsave"))
        inside.setClipboard("copied")
        assertEquals("copied", inside.getClipboard())

        // a game outside external storage keeps what it writes under <externalFilesDir>/<id>
        val internal = File(app.filesDir, "game").apply { mkdirs() }
        // For a folder under filesDir, writes and saves go to <externalFilesDir>/int instead, and
        // reads and renames follow them there.
        val outside = NwjsApi(app, internal, "int")
        val appDir = File(app.getExternalFilesDir(null), "int")
        outside.writeFileSync("data/c.txt", "c")
        outside.saveFile("file2.rpgsave", "s")
        assertEquals("c", File(appDir, "data/c.txt").readText())
        assertEquals("c", outside.readFileSync("data/c.txt"))
        assertTrue(outside.existsSync("data/c.txt"))
        assertEquals("s", File(appDir, "save/file2.rpgsave").readText())
        assertEquals("s", outside.getFile("file2.rpgsave"))
        outside.renameFileSync("data/c.txt", "data/d.txt")
        assertEquals("c", File(appDir, "data/d.txt").readText())
        // absolute paths outside the game and data folders are neither read nor moved
        val appFile = File(app.filesDir, "private.txt").apply { writeText("p") }
        // An absolute path to another app file reads as empty, and rename leaves that file in
        // place; the game folder itself stays empty.
        assertEquals("", outside.readFileSync(appFile.absolutePath))
        outside.renameFileSync(appFile.absolutePath, File(app.filesDir, "moved.txt").absolutePath)
        assertTrue(appFile.exists())
        assertTrue(internal.list()!!.isEmpty())
    }
}
