package com.MelmeTra.Fummy.players

import android.content.DialogInterface
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.talvivia.web.util.AppJsInterface
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.RuffleActivity
import com.MelmeTra.Fummy.activities.TyranoActivity
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** The TyranoBuilder and Flash players. */
class TyranoAndFlashTest : AppTest() {

    @Test
    fun tyranoGameLoadsWithThePlayerScriptAndItsBridge() {
        val folder = Files.createTempDirectory("tyrano").toFile()
        File(folder, "index.html").writeText("<html><head>\n<title>T</title>\n</head>\n<body></body></html>\n")
        val intent = LauncherUtils.createLaunchIntent(app, Game("Tyrano", "ty", folder.absolutePath, "index.html", "", "1", "tyrano"))
        val controller = Robolectric.buildActivity(TyranoActivity::class.java, intent).setup()
        val player = controller.get()
        val shadow = shadowOf(player.findViewById<WebView>(R.id.aWebView))
        assertNotNull(player.findViewById(R.id.aButton))
        // The page loads asynchronously, so the test polls until the shadow has recorded a
        // loadDataWithBaseURL call.
        waitFor { shadow.lastLoadDataWithBaseURL != null }
        val page = shadow.lastLoadDataWithBaseURL
        // The base is the game folder with a trailing slash, so relative paths in the page resolve
        // inside it.
        assertEquals("file://$folder/", page.baseUrl)
        // The written file has a newline before </head>, so this match proves the script tag sits
        // directly in front of the closing tag.
        assertTrue(page.data.contains("<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>\n</head>"))
        assertTrue(page.data.contains("<title>T</title>"))

        val bridge = shadow.getJavascriptInterface("appJsInterface") as AppJsInterface
        // A key that was never stored reads back as an empty string, not null.
        assertEquals("", bridge.getStorage("save"))
        bridge.setStorage("save", "{\"a\":1}")
        assertEquals("{\"a\":1}", bridge.getStorage("save"))
        // Storage is persisted under the external files directory, in a folder named by the "ty"
        // passed to Game.
        assertTrue(File(app.getExternalFilesDir(null), "ty").list()!!.isNotEmpty())
        bridge.openUrl("https://game.example/")
        // nextStartedActivity takes the intent off Robolectric's queue, so each started activity
        // is checked once.
        assertEquals("https://game.example/", shadowOf(app).nextStartedActivity.dataString)

        controller.pause()
        // Pause and resume reach the page by loading javascript: URLs that call the injected
        // player script.
        assertEquals("javascript:_tyrano_player.pauseAllAudio();", shadow.lastLoadedUrl)
        controller.resume()
        assertEquals("javascript:_tyrano_player.resumeAllAudio();", shadow.lastLoadedUrl)

        // recreated from saved state, the game keeps its bridge, page and pad
        val state = Bundle().also { controller.saveInstanceState(it) }
        // The new activity gets the same intent plus the saved bundle, so it must rebuild the
        // bridge and reload the same folder.
        val recreated = Robolectric.buildActivity(TyranoActivity::class.java, intent).setup(state).get()
        val restored = shadowOf(recreated.findViewById<WebView>(R.id.aWebView))
        assertTrue(restored.getJavascriptInterface("appJsInterface") is AppJsInterface)
        assertNotNull(recreated.findViewById(R.id.aButton))
        waitFor { restored.lastLoadDataWithBaseURL?.baseUrl == "file://$folder/" }

        // back asks first; "no" keeps the game
        player.onBackPressed()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertFalse(player.isFinishing)
        // return to title: confirmed, the game starts again with the same intent
        bridge.returnToTitle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The bridge here still belongs to the first activity, and it is that activity that
        // finishes and starts a fresh one for the same game.
        waitFor { player.isFinishing }
        assertEquals(folder.absolutePath, nextStarted().getStringExtra("gameFolder"))
    }

    @Test
    fun flashGameIsServedOnLoopbackUntilClosed() {
        val root = Files.createTempDirectory("flash").toFile()
        // The game sits one level below root, so secret.txt lies just outside the served folder.
        val folder = File(root, "game").apply { mkdirs() }
        File(folder, "game.swf").writeText("FWS movie")
        File(root, "secret.txt").writeText("secret")
        val intent = LauncherUtils.createLaunchIntent(app, Game("Flash", "fl", folder.absolutePath, "game.swf", "", "1", "flash"))
        val controller = Robolectric.buildActivity(RuffleActivity::class.java, intent).setup()
        try {
            val player = controller.get()
            assertNotNull(player.findViewById(R.id.aButton))
            assertEquals("http://127.0.0.1:4263/index.html", shadowOf(player.webview).lastLoadedUrl)
            val page = httpGet("/index.html").second
            assertTrue(page.contains("<embed src=\"game.swf\"") && page.contains("<script src=\"ruffle.js\">"))
            assertEquals(String(app.assets.open("ruffle/ruffle.js").readBytes()), httpGet("/ruffle.js").second)
            assertEquals(String(app.assets.open("ruffle/ruffle.js.map").readBytes()), httpGet("/ruffle.js.map").second)
            assertEquals("FWS movie", httpGet("/game.swf").second)
            // A path climbing out of the game folder and a missing file both give an empty body.
            assertEquals("", httpGet("/../secret.txt").second)
            assertEquals("", httpGet("/missing.swf").second)
        } finally {
            controller.pause().stop().destroy()
        }
        // After destroy the server is gone, so the request fails to connect.
        assertTrue(runCatching { httpGet("/index.html") }.isFailure)

        // with no game folder, no file on disk is served
        val noFolder = Robolectric.buildActivity(RuffleActivity::class.java, intent.apply { removeExtra("gameFolder") }).setup()
        try {
            assertEquals("", httpGet(File(folder, "game.swf").absolutePath).second)
        } finally {
            noFolder.pause().stop().destroy()
        }
    }
}
