/*
 * Drives the launcher screen end to end under Robolectric. Each test builds game folders or .rga
 * archives under root, opens MainActivity through the GamesTest helpers, and acts on it through
 * buttons, menu items, card taps and holds, dialogs and file choosers. Results are checked in
 * three places: games.json as read back by savedGames, the grid's adapter, and the intents the app
 * starts. Saves and refreshes finish away from the main thread, so most checks poll with waitFor
 * rather than asserting right after the action.
 */
package com.MelmeTra.Fummy.games

import android.content.Intent
import android.net.Uri
import android.view.View
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.activities.NWJSActivity
import com.MelmeTra.Fummy.activities.PluginEditorActivity
import com.MelmeTra.Fummy.activities.RuffleActivity
import com.MelmeTra.Fummy.activities.SplashActivity
import com.MelmeTra.Fummy.adapters.GameListAdapter
import com.MelmeTra.Fummy.fragments.LauncherFragment
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.Intro
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.models.toPrimativeData
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.random.Random

/** Add, open with, import, launch, reorder, options, refresh. */
class GameListTest : GamesTest() {

    @Test
    fun addGameWithThePlusButtonOffersToExtractTheXpArchive() {
        // The .rgssad archive beside the exe makes the new game an rpgmxp game, and it is also
        // what brings up the decrypt prompt after the add.
        folder("xp", "Game.exe" to "MZ", "Game.rgssad" to "RGSSAD", "cover.png" to "png")
        // One existing game means the added game becomes the second card, which the drag at the
        // end relies on.
        saveGames(Game("A", "A", folder("a").path, "index.html", null, "1", "html"))
        val main = main()
        val grid = grid(main)
        main.findViewById<View>(R.id.addFolderBtn).performClick()
        val add = ShadowDialog.getLatestDialog() as MaterialDialog
        // Tapping add with neither name nor file filled in shows name_or_file_empty inside the
        // dialog and leaves the dialog open.
        add.tap(R.id.joiAddGameViewAddGameButton)
        assertTrue(app.getString(R.string.name_or_file_empty) in allTexts(add.window!!.decorView))
        assertTrue(add.isShowing)

        // The chooser opens in root (defFolder), so "xp" then "Game.exe" walks down to the
        // executable.
        chooseWith(add, R.id.joiAddGameViewGamePathButton, "xp", "Game.exe")
        chooseWith(add, R.id.joiAddGameViewIconPathButton, "xp", "cover.png")
        add.field(R.id.joiAddGameViewTitleLay).setText("Old Quest!")
        add.field(R.id.joiAddGameViewVersionLay).setText("1.2")
        // A bare performClick, without the wait that tap adds, so the grid can still be read
        // before the new list reaches it.
        add.view.findViewById<View>(R.id.joiAddGameViewAddGameButton).performClick()
        // the game is saved off the main thread, but the list the grid reads changes only on it
        val end = System.currentTimeMillis() + 10_000
        // Polls games.json every 20 ms for up to ten seconds until the new id appears.
        while ("OldQuest" !in savedGames() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(200)
        // The game is on disk, but the grid still holds only A here; it shows both cards once the
        // decrypt prompt below has been waited for.
        assertEquals(1, grid.adapter!!.itemCount)

        val prompt = dialog("Game.rgssad")
        assertTrue(app.getString(R.string.decrypt) in allTexts(prompt.view))
        // The id drops the space and the "!" from "Old Quest!". The folder is the exe's folder,
        // the icon is stored as a full path, and the type comes from the .rgssad archive.
        assertEquals(Game("Old Quest!", "OldQuest", "$root/xp", "Game.exe", "$root/xp/cover.png", "1.2", "rpgmxp"), savedGames()["OldQuest"])
        assertEquals(2, grid.adapter!!.itemCount)
        // the grid shown after an add still drags
        hold(grid, 0, 1)
        waitFor { savedGames().keys.toList() == listOf("OldQuest", "A") }
    }

    @Test
    fun openingAFileWithTheAppPlaysASwfOrFillsInTheAddDialog() {
        // Saved before the splash runs, so the splash goes on to start MainActivity. That intent
        // is then brought up with start.
        Intro(true).save()
        val swf = File(folder("flash", "run.swf" to "FWS"), "run.swf")
        // An ACTION_VIEW on a .swf goes through the splash and the main screen, and ends in the
        // Flash player without any add dialog.
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(swf))).setup()
        start<MainActivity>(nextStarted())
        val play = started()
        assertEquals(RuffleActivity::class.java.name, play.component!!.className)
        // The player receives the file's folder, its bare name and the type "flash".
        assertEquals(listOf(swf.parent, "run.swf", "flash"), listOf("gameFolder", "execFile", "type").map(play::getStringExtra))

        // An MV layout keeps its scripts and data under www/. The add dialog takes its title,
        // "Moon", from gameTitle in www/data/System.json.
        val mv = folder("mv", "Game.exe" to "", "www/js/rpg_core.js" to "", "www/data/System.json" to """{"gameTitle":"Moon"}""", "www/icon/icon.png" to "png")
        val main = main(Uri.fromFile(File(mv, "Game.exe")))
        val add = dialog("Moon")
        assertTrue("Game.exe" in allTexts(add.view))
        // The icon path is filled in later than the title, so it is polled for.
        waitFor { "icon.png" in allTexts(add.view) }
        add.dismiss()

        // from the settings screen, NavigateHandler shows the launcher first; MZ icons come from img/pictures
        val mz = folder("mz", "Game.exe" to "", "js/rmmz_core.js" to "", "data/System.json" to """{"gameTitle":"Sun"}""", "img/pictures/title.png" to "png")
        // Leaves the launcher, so the next opened file has to bring the launcher back before its
        // add dialog can appear.
        shadowOf(main).clickMenuItem(R.id.actionbar_settings)
        waitFor { main.getCurrentNavigationFragment(main.supportFragmentManager) !is LauncherFragment }
        // Sent to the activity that already exists, as a second opened file would arrive, instead
        // of starting a new activity.
        mainController.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(mz, "Game.exe"))))
        val add2 = dialog("Sun")
        // MZ keeps js/ and data/ at the top level, so its title comes from data/System.json and
        // its icon from img/pictures.
        waitFor { "title.png" in allTexts(add2.view) }
        assertTrue(main.getCurrentNavigationFragment(main.supportFragmentManager) is LauncherFragment)
    }

    @Test
    fun importingAnRgaAddsThenUpdatesTheGameAndReportsABadFile() {
        // A complete game.cfg. Its id, Star1, decides both the key in games.json and the folder
        // the archive unpacks to.
        rga(File(root, "pack.rga"), "title=Star\nid=Star1\nexecFile=index.html\nicon=logo.png\nversion=2\ntype=html", "index.html" to "<html>", "logo.png" to "png")
        // An archive that holds only x.txt and no game.cfg, so the import cannot read a game from
        // it.
        ZipFile(File(root, "bad.rga")).addStream("x".byteInputStream(), ZipParameters().apply { fileNameInZip = "x.txt" })
        val main = main()
        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        // The import chooser lists root, where both archives sit.
        choose(dialog("pack.rga"), "pack.rga")
        dialog(R.string.add_game_suc).press()
        val dir = File(app.getExternalFilesDir(null), "Star1")
        // The archive's logo.png is stored in the game folder under the name icon.png.
        assertTrue(File(dir, "index.html").exists() && File(dir, "icon.png").readText() == "png")
        assertEquals(listOf("Star", dir.path, "html"), savedGames()["Star1"]!!.run { listOf(title, folder, type) })
        waitFor { grid(main).adapter!!.itemCount == 1 }

        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        choose(dialog("pack.rga"), "pack.rga")
        // Importing the same id a second time reports an update instead of a new game and leaves
        // the grid at one card.
        dialog(R.string.add_game_suc_upd).press()
        assertEquals(1, grid(main).adapter!!.itemCount)
        shadowOf(main).clickMenuItem(R.id.invalidate_games)
        // A refresh keeps the game, because its folder exists.
        waitFor { grid(main).adapter!!.itemCount == 1 && "Star1" in savedGames() }

        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        // Dismissing the chooser with its negative button closes it and imports nothing.
        dialog("bad.rga").apply { press(WhichButton.NEGATIVE); assertFalse(isShowing) }
        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        choose(dialog("bad.rga"), "bad.rga")
        dialog(R.string.cant_read_file)
        // Gathers the texts of every dialog still showing, so the check below covers any success
        // message left open beside the error.
        val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { allTexts((it as MaterialDialog).view) }
        assertFalse(app.getString(R.string.add_game_suc) in shown || app.getString(R.string.add_game_suc_upd) in shown)
    }

    @Test
    fun tappingACardStartsItsPlayerOrAsksForTheMissingPlugin() {
        val mv = folder("mv", "Game.exe" to "", "www/js/rpg_core.js" to "")
        // A Ren'Py folder whose player is not part of this app, used for the missing-plugin path.
        val rp = folder("rp", "start.sh" to "", "game/script.rpy" to "")
        saveGames(Game("Moon", "Moon", mv.path, "Game.exe", null, "1", "rpgmmv"), Game("Tea", "Tea", rp.path, "start.sh", null, "1", "renpy"))
        // Turns on the cheats setting before the launch, so the launch intent's post-load scripts
        // include the cheat script for MV games.
        AlriRa.settings.app["cheats"] = true.toPrimativeData()
        val grid = grid(main())
        card(grid, 0).performClick()
        val play = started()
        assertEquals(NWJSActivity::class.java.name, play.component!!.className)
        // The extras carry the game folder, its exe, the id and the type to NWJSActivity.
        assertEquals(listOf(mv.path, "Game.exe", "Moon", "rpgmmv"), listOf("gameFolder", "execFile", "id", "type").map(play::getStringExtra))
        assertEquals(listOf("postwrite.rb", "cheat_rpgmmv.rb", "pokefix.rb", "inoritilemapfix.rb", "disableautotiles.rb"),
            play.getStringArrayListExtra("postloadScripts"))

        // From here on, Robolectric fails any activity start that resolves to nothing. That makes
        // the Ren'Py launch show the plugin_needed dialog naming Ren'Py Plugin.
        shadowOf(app).checkActivities(true)
        card(grid, 1).performClick()
        dialog(app.getString(R.string.plugin_needed, "Ren'Py Plugin"))
    }

    @Test
    fun draggingACardSavesTheNewOrder() {
        // Three saved games, A, B and C. The import below adds D after them as a fourth card.
        saveGames(*listOf("A", "B", "C").map { Game(it, it, folder(it).path, "index.html", null, "1", "html") }.toTypedArray())
        rga(File(root, "d.rga"), "title=D\nid=D\nexecFile=index.html\nicon=i.png\nversion=1\ntype=html", "index.html" to "")
        val main = main()
        // after an import the grid still drags, and a hold opens the held card's sheet
        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        choose(dialog("d.rga"), "d.rga")
        dialog(R.string.add_game_suc).press()
        val grid = grid(main)
        // Holding A and dragging it past C moves A to third place, which gives B, C, A, D.
        hold(grid, 0, 2)
        waitFor { savedGames().keys.toList() == listOf("B", "C", "A", "D") }
        // A plain hold on D opens D's options sheet, and Cancel closes it.
        option(main, 3, app.getString(R.string.cancel))
        // the new order is what the list shows again after a refresh
        shadowOf(main).clickMenuItem(R.id.invalidate_games)
        // A refresh replaces the grid with a new RecyclerView, so the wait is for a different
        // instance whose list already has the new order.
        waitFor { grid(main) != grid && (grid(main).adapter as GameListAdapter).gameList.map { it.id } == listOf("B", "C", "A", "D") }
        assertEquals(listOf("B", "C", "A", "D"), savedGames().keys.toList())
    }

    @Test
    fun refreshDropsGamesWhoseFolderIsGone() {
        // The folder for Gone is never created, and only that tells the two games apart.
        saveGames(Game("Kept", "Kept", folder("kept").path, "index.html", null, "1", "html"),
            Game("Gone", "Gone", File(root, "gone").path, "index.html", null, "1", "html"))
        val main = main()
        assertEquals(2, grid(main).adapter!!.itemCount)
        shadowOf(main).clickMenuItem(R.id.invalidate_games)
        waitFor { savedGames().keys == setOf("Kept") && grid(main).adapter!!.itemCount == 1 }
        // The in-memory map loses the entry too, not just games.json.
        assertEquals(setOf("Kept"), AlriRa.gameMap!!.map.keys)
    }

    @Test
    fun patchAndExportFromTheOptionsSheet() {
        val mv = folder("mv", "Game.exe" to "", "www/js/rpg_core.js" to "", "icon.png" to "png")
        // 4 shl 20 is 4 MiB of seeded random bytes. The data compresses poorly, and the same bytes
        // come out on every run.
        File(mv, "www/audio.ogg").writeBytes(Random(1).nextBytes(4 shl 20))
        saveGames(Game("Moon", "Moon", mv.path, "Game.exe", "icon.png", "1", "rpgmmv"))
        // The patch's game.cfg sets only a title, and its single file goes into the game folder at
        // the same relative path.
        rga(File(app.getExternalFilesDir(null), "fix.rga"), "title=New Moon", "www/js/fix.js" to "fix")
        val main = main()
        option(main, 0, app.getString(R.string.patch))
        choose(dialog("fix.rga"), "fix.rga")
        dialog(R.string.patch_completed).press()
        // The patched file lands at www/js/fix.js inside the game's own folder.
        assertEquals("fix", File(mv, "www/js/fix.js").readText())
        assertEquals("New Moon", savedGames()["Moon"]!!.title)

        File(app.getExternalFilesDir(null), "out").mkdirs()
        option(main, 0, app.getString(R.string.export))
        choose(dialog("out"), "out")
        dialog(R.string.exported).press()
        // The export writes <id>.rga into the folder chosen here.
        val rga = ZipFile(File(app.getExternalFilesDir(null), "out/Moon.rga"))
        // The exported game.cfg lists title, id, execFile, icon, version and type, one key per
        // line in that order, and carries the patched title.
        assertEquals("title=New Moon\nid=Moon\nexecFile=Game.exe\nicon=icon.png\nversion=1\ntype=rpgmmv",
            rga.getInputStream(rga.getFileHeader("game.cfg")).reader().readText())
        assertTrue(rga.getFileHeader("www/js/fix.js") != null)
    }

    @Test
    fun editPluginsAndEditFromTheOptionsSheet() {
        val mz = folder("mz", "Game.exe" to "", "js/rmmz_core.js" to "", "cover.png" to "png")
        saveGames(Game("Sun", "Sun", mz.path, "Game.exe", null, "1", "rpgmmz"))
        val main = main()
        option(main, 0, app.getString(R.string.edit_plugins))
        val editor = started()
        assertEquals(PluginEditorActivity::class.java.name, editor.component!!.className)
        // The plugin editor gets the game's folder in its extras.
        assertEquals(mz.path, editor.getStringExtra("gameFolder"))

        option(main, 0, app.getString(R.string.edit))
        val edit = dialog("Sun")
        // The edit dialog opens filled in with the saved title and version.
        assertEquals(listOf("Sun", "1"), listOf(R.id.joiAddGameViewTitleLay, R.id.joiAddGameViewVersionLay).map { edit.field(it).text.toString() })
        edit.field(R.id.joiAddGameViewTitleLay).setText("Sun 2")
        // With a single name, the icon chooser here opens inside the game's folder, where
        // cover.png sits.
        chooseWith(edit, R.id.joiAddGameViewIconPathButton, "cover.png")
        edit.tap(R.id.joiAddGameViewAddGameButton)
        // The chosen icon is saved as a full path under the game folder.
        assertEquals(listOf("Sun 2", "$mz/cover.png"), savedGames()["Sun"]!!.run { listOf(title, icon) })
        // The card itself shows the new title once the grid has been rebuilt.
        waitFor { "Sun 2" in allTexts(card(grid(main), 0)) }
    }

    @Test
    fun decryptOffersTheArchiveOrSaysThereIsNoneAndCancelCloses() {
        // An XP game with no archive file in its folder.
        val xp = folder("xp", "Game.exe" to "", "Data/System.rxdata" to "")
        saveGames(Game("Old", "Old", xp.path, "Game.exe", null, "1", "rpgmxp"))
        val main = main()
        option(main, 0, app.getString(R.string.decrypt))
        // With no archive present, decrypt only reports error_could_not_find_archive.
        dialog(R.string.error_could_not_find_archive).press()
        File(xp, "Game.rgssad").writeText("x")
        option(main, 0, app.getString(R.string.decrypt))
        // Once Game.rgssad exists, decrypt offers it. Declining leaves the archive in place.
        dialog("Game.rgssad").press(WhichButton.NEGATIVE)
        assertTrue(File(xp, "Game.rgssad").exists())
        option(main, 0, app.getString(R.string.cancel))
        // Cancel on the options sheet leaves no showing dialog that mentions the game.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && "Old" in allTexts((it as MaterialDialog).view) })
    }
}
