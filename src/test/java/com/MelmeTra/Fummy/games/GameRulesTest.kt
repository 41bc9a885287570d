/*
 * Pins down the rules the launcher's jobs rest on: engine detection order, the launch target for
 * each engine, where an opened file's title comes from, how game.cfg is parsed, what a patch
 * copies, the export-to-import round trip, delete, and adds of large, unreadable or vanished
 * files. Where a rule lives in FileUtils, LauncherUtils or RGA, these are called directly. The
 * other rules go through the same UI helpers as GameListTest. Each case builds its own folder
 * under root, so the cases never share files.
 */
package com.MelmeTra.Fummy.games

import android.net.Uri
import android.view.View
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.activities.NWJSActivity
import com.MelmeTra.Fummy.activities.RuffleActivity
import com.MelmeTra.Fummy.activities.TyranoActivity
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.toPrimativeData
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.MelmeTra.Fummy.utilities.RGA
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

/** The rules the game-list jobs rest on. */
class GameRulesTest : GamesTest() {

    /**
     * Opens the add dialog, picks the game file through its chooser, sets only the title and taps
     * add. Icon and version stay empty, and the caller waits for the outcome.
     */
    private fun addGame(main: MainActivity, title: String, vararg path: String) {
        main.findViewById<View>(R.id.addFolderBtn).performClick()
        val add = ShadowDialog.getLatestDialog() as MaterialDialog
        chooseWith(add, R.id.joiAddGameViewGamePathButton, *path)
        add.field(R.id.joiAddGameViewTitleLay).setText(title)
        add.tap(R.id.joiAddGameViewAddGameButton)
    }

    @Test
    fun engineDetectionTakesTheFirstMatchInItsOrder() {
        // Each case string holds the expected type, then the files placed beside play.exe. Most
        // cases also hold a marker of the engine listed after them, so detection must take the
        // earlier one. For example, the first case holds both rmmz_core.js and rpg_core.js and
        // must give rpgmmz.
        listOf("rpgmmz js/rmmz_core.js js/rpg_core.js", "rpgmmv www/js/rpg_core.js Game.rgss3a", "rpgmmv js/rpg_core.js Data/System.rvdata2",
            "rpgmvxace Data/System.rvdata2 Game.rgss2a", "rpgmvx play.rgss2a Data/System.rxdata", "rpgmxp play.rgssad tyrano/x",
            "tyrano tyrano/x game/x", "renpy game/x main.html", "html main.html", " notes.txt").forEachIndexed { i, case ->
            val files = case.split(" ")
            val dir = folder("g$i", "play.exe" to "", *files.drop(1).map { it to "" }.toTypedArray())
            // The case string is the assertion message, so a failure names the case that broke.
            assertEquals(case, files[0], FileUtils.findGameType(File(dir, "play.exe")))
        }
        assertEquals("html", FileUtils.findGameType(File(folder("h"), "index.html")))
        // In an otherwise empty folder, the chosen file's extension alone decides between html and
        // flash.
        assertEquals("flash", FileUtils.findGameType(File(folder("f"), "a.swf")))
    }

    @Test
    fun eachEngineLaunchesItsOwnPlayerOrPlugin() {
        // Games built here have an empty id, so every launch has to derive one from the title.
        fun launch(type: String, dir: File = root) = LauncherUtils.createLaunchIntent(app, Game("Tea Cup", "", dir.path, "x", null, null, type))
        val players = listOf("renpy", "rpgmxp", "rpgmvxace", "rpgmvx", "rpgmmv", "rpgmmz", "html", "tyrano", "flash")
            .map { launch(it).run { component?.className ?: action } }
        assertEquals(listOf("cyou.alrira.renpy.MainActivity", "cyou.alrira.rpgmxp.MainActivity", "cyou.alrira.rpgmvxace.MainActivity",
            "cyou.alrira.rpgmvx.MainActivity") + List(3) { NWJSActivity::class.java.name } + listOf(TyranoActivity::class.java.name, RuffleActivity::class.java.name), players)
        // A .crosswalk file in an HTML game's folder turns the launch into an action-only intent.
        assertEquals("com.alrira.alrira.crosswalk.MainActivity", launch("html", folder("cw", ".crosswalk" to "")).action)
        val extras = launch("rpgmxp").extras!!
        // "Tea Cup" becomes the id "TeaCup". An rpgmxp launch also carries the folder as rgaPath,
        // a forcedDim of 640x480 and inori set to true.
        assertEquals(listOf("TeaCup", root.path, "640x480", true), listOf(extras.getString("id"), extras.getString("rgaPath"), extras.getString("forcedDim"), extras.getBoolean("inori")))
        // a title with no ASCII letter or digit gives the same id at every launch, so the game's data is found again
        val tea = Game("お茶", "", root.path, "x", null, null, "rpgmxp")
        val first = LauncherUtils.createLaunchIntent(app, tea).getStringExtra("id")
        // The 5 ms pause means an id built from the clock would differ between the two launches.
        Thread.sleep(5)
        assertEquals(first, LauncherUtils.createLaunchIntent(app, tea).getStringExtra("id"))
    }

    @Test
    fun anOpenedFileTakesItsTitleFromTheFirstSourceFound() {
        // Ren'Py's own icon is taken before any walk of the folder, so no icon search walks what the test removes when it ends
        val files = listOf("play.exe" to "", "play.ini" to "[Game]\nTitle=Ini\n", "game/android-icon_foreground.png" to "",
            "www/data/System.json" to """{"gameTitle":"Www"}""", "data/System.json" to """{"gameTitle":"Data"}""",
            "game/options.rpy" to "define config.name = _(\"Rpy\")", "data/system/Config.tjs" to "System.title = \"Tjs\";")
        // Each pair is a title and the path prefix that supplies it, in the order the sources are
        // tried. For example, case 1 loses play.ini, so its title comes from www/data/System.json
        // and reads "Www".
        val sources = listOf("Ini" to "play.ini", "Www" to "www", "Data" to "data/System.json", "Rpy" to "game", "Tjs" to "data", "My Folder" to "")
        // one folder per case, made before any search starts, without the sources of the cases before it
        val dirs = sources.mapIndexed { i, (title, _) ->
            folder(if (i == sources.lastIndex) title else "case$i", *files.filter { (path, _) -> sources.take(i).none { path.startsWith(it.second) } }.toTypedArray())
        }
        val fragment = launcher(main())
        sources.forEachIndexed { i, (title, _) ->
            fragment.showAddGameDialogWithIntent(Uri.fromFile(File(dirs[i], "play.exe")))
            // Trimmed, since only the title text is compared.
            assertEquals(title, (ShadowDialog.getLatestDialog() as MaterialDialog).field(R.id.joiAddGameViewTitleLay).text.toString().trim())
        }
    }

    @Test
    fun gameCfgKeepsTheTextBetweenTheFirstTwoEqualsAndDerivesAMissingId() = runBlocking {
        // "title=Tea Time=2" keeps "Tea Time", the text between the first two "=". Of the
        // duplicate version lines the later one, "2", wins, and the unknown key foo is ignored.
        // With no id given, the id is the title without spaces, and the folder is named after it
        // under the external files dir.
        val game = RGA.getGameAsync(ZipFile(rga(File(root, "a.rga"), "title=Tea Time=2\nfoo=bar\nversion=1\nversion=2\nexecFile=start.sh\nicon=i.png\ntype=renpy")))!!
        assertEquals(Game("Tea Time", "TeaTime", File(app.getExternalFilesDir(null), "TeaTime").path, "start.sh", "i.png", "2", "renpy"), game)
        val noCfg = File(root, "b.rga").also { ZipFile(it).addStream("x".byteInputStream(), ZipParameters().apply { fileNameInZip = "x" }) }
        // An archive without game.cfg gives null, not a game.
        assertNull(RGA.getGameAsync(ZipFile(noCfg)))
    }

    @Test
    fun aPatchCopiesOnlyTheFieldsItFillsInAndGoesIntoPatchForRgssGames() {
        val xp = folder("xp", "Game.exe" to "", "Data/System.rxdata" to "")
        saveGames(Game("Old", "Old", xp.path, "Game.exe", "old.png", "1", "rpgmxp"))
        // The patch's game.cfg has an empty title, plus an id and a type that differ from the
        // game's. Only execFile, icon and version get copied.
        rga(File(app.getExternalFilesDir(null), "p.rga"), "title=\nid=Other\nversion=2\nexecFile=Start.exe\nicon=new.png\ntype=html", "Data/Scripts.rxdata" to "s")
        val main = main()
        option(main, 0, app.getString(R.string.patch))
        choose(dialog("p.rga"), "p.rga")
        dialog(R.string.patch_completed)
        // For an RGSS game the patch's files go under patch/ in the game folder, not over the
        // game's own Data/.
        assertEquals("s", File(xp, "patch/Data/Scripts.rxdata").readText())
        assertEquals(Game("Old", "Old", xp.path, "Start.exe", "new.png", "2", "rpgmxp"), savedGames()["Old"])
    }

    @Test
    fun anExportedGameImportsBackWithTheSameFields() {
        val mv = folder("mv", "Game.exe" to "", "www/js/rpg_core.js" to "", "art/cover.png" to "png")
        saveGames(Game("Moon", "Moon", mv.path, "Game.exe", "$mv/art/cover.png", "3", "rpgmmv"))
        val out = File(app.getExternalFilesDir(null), "out").apply { mkdirs() }
        option(main(), 0, app.getString(R.string.export))
        choose(dialog("out"), "out")
        dialog(R.string.exported)

        // Clearing the saved list and the in-memory map makes the import below add the game afresh
        // instead of updating it.
        saveGames()
        AlriRa.gameMap = null
        // Points the import chooser at the export folder.
        AlriRa.settings.app["defFolder"] = out.path.toPrimativeData()
        val main = main()
        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        choose(dialog("Moon.rga"), "Moon.rga")
        dialog(R.string.add_game_suc)
        val dir = File(app.getExternalFilesDir(null), "Moon")
        // Everything matches the exported game except the folder, now under the external files
        // dir, and the icon, now the relative name icon.png.
        assertEquals(Game("Moon", "Moon", dir.path, "Game.exe", "icon.png", "3", "rpgmmv"), savedGames()["Moon"])
        assertEquals("png", File(dir, "icon.png").readText())
        assertTrue(File(dir, "www/js/rpg_core.js").exists())
    }

    @Test
    fun aGameWithNoIconExportsAndTheIconFileInItsFolderStays() {
        val web = folder("web", "index.html" to "", "icon.png" to "png")
        saveGames(Game("Web", "Web", web.path, "index.html", null, "1", "html"))
        File(app.getExternalFilesDir(null), "out").mkdirs()
        option(main(), 0, app.getString(R.string.export))
        choose(dialog("out"), "out")
        dialog(R.string.exported)
        // Even with no icon set, exporting leaves the icon.png file inside the game folder
        // untouched.
        assertEquals("png", File(web, "icon.png").readText())
    }

    @Test
    fun deleteDropsTheEntryAndItsDataAndTheFilesOnlyWhenTicked() {
        val a = folder("a", "index.html" to "")
        val b = folder("b", "index.html" to "")
        saveGames(Game("A", "A", a.path, "index.html", null, "1", "html"), Game("B", "B", b.path, "index.html", null, "1", "html"))
        // The game's data folder sits under the external files dir, named by the id.
        val data = File(app.getExternalFilesDir(null), "A").apply { mkdirs() }
        val main = main()
        option(main, 0, app.getString(R.string.delete))
        dialog(R.string.delete_game_files).press()
        waitFor { savedGames().keys == setOf("B") && grid(main).adapter!!.itemCount == 1 }
        // Without the box ticked, the game folder stays on disk, while the data folder and the
        // entry are removed.
        assertTrue(a.exists())
        assertFalse(data.exists())

        option(main, 0, app.getString(R.string.delete))
        // B is now the first card, and ticking the box also removes its game folder.
        dialog(R.string.delete_game_files).apply { getCheckBoxPrompt().isChecked = true }.press()
        waitFor { savedGames().isEmpty() && grid(main).adapter!!.itemCount == 0 }
        assertFalse(b.exists())
    }

    @Test
    fun aFileOver15MiBIsUnpackedWith7zFirstAndAnUnknownEngineIsRefused() {
        val big = folder("big")
        // setup.exe is really a zip. Its 16 shl 20 bytes of stored, uncompressed random data push
        // the file past 15 MiB.
        ZipFile(File(big, "setup.exe")).apply {
            addStream("".byteInputStream(), ZipParameters().apply { fileNameInZip = "www/js/rpg_core.js" })
            addStream(Random(1).nextBytes(16 shl 20).inputStream(), ZipParameters().apply { fileNameInZip = "www/data.bin"; compressionMethod = CompressionMethod.STORE })
        }
        folder("none", "run.sh" to "")
        val main = main()
        addGame(main, "Big", "big", "setup.exe")
        // A longer wait, since unpacking the large file takes time.
        waitFor(30) { savedGames()["Big"]?.type == "rpgmmv" }
        // The unpacked MV script lands beside setup.exe and decides the type.
        assertTrue(File(big, "www/js/rpg_core.js").exists())

        // a big file that 7z cannot unpack is reported in the log, and the game beside it is still added
        val bad = folder("bad", "www/js/rpg_core.js" to "")
        // A 16 MiB file with no archive in it, so unpacking it fails.
        RandomAccessFile(File(bad, "setup.exe"), "rw").use { it.setLength(16L shl 20) }
        addGame(main, "Bad", "bad", "setup.exe")
        waitFor(30) { savedGames()["Bad"]?.type == "rpgmmv" }
        // The failure is only logged under the AlriRa tag with a message starting "7z error", and
        // the add still goes through.
        assertTrue(ShadowLog.getLogsForTag("AlriRa").any { it.msg.startsWith("7z error") })

        addGame(main, "None", "none", "run.sh")
        // A folder with no known engine shows joiaddgameview_gametype_not_supported in the
        // activity and saves nothing.
        waitFor { app.getString(R.string.joiaddgameview_gametype_not_supported) in allTexts(main.window.decorView) }
        assertFalse("None" in savedGames())
    }

    @Test
    fun aChosenFileThatIsGoneBeforeAddIsRefusedWithoutACrash() {
        val gone = folder("gone", "Game.exe" to "", "www/js/rpg_core.js" to "")
        val main = main()
        main.findViewById<View>(R.id.addFolderBtn).performClick()
        val add = ShadowDialog.getLatestDialog() as MaterialDialog
        chooseWith(add, R.id.joiAddGameViewGamePathButton, "gone", "Game.exe")
        add.field(R.id.joiAddGameViewTitleLay).setText("Gone")
        // The file is removed after it was chosen, so the add finds nothing to detect and refuses
        // the game instead of crashing.
        File(gone, "Game.exe").delete()
        add.tap(R.id.joiAddGameViewAddGameButton)
        waitFor { app.getString(R.string.joiaddgameview_gametype_not_supported) in allTexts(main.window.decorView) }
        assertFalse("Gone" in savedGames())
    }
}
