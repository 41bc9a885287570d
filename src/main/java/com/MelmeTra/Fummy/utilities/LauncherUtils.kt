/*
 * Builds and starts games for the launcher. It reads user settings from AlriRa.settings, maps a
 * game's type to the activity that plays it, and packs every setting into that intent's extras.
 * Games come from a map that is loaded once and cached in AlriRa.gameMap. getGameList reads that
 * cache, and addGame replaces it after saving a newly extracted game, so the two share that state.
 * Dialogs for unsupported types, for adding games and for RGSSA extraction are shown on the main
 * thread, and the extraction dialog hands its buttons to callable action objects.
 */
package com.MelmeTra.Fummy.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.NWJSActivity
import com.MelmeTra.Fummy.activities.RuffleActivity
import com.MelmeTra.Fummy.activities.TyranoActivity
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.Settings
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.models.getInt
import com.MelmeTra.Fummy.models.getString
import com.MelmeTra.Fummy.models.save
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator

import app.talvivia.ZipExtractor

import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile

import java.io.File
import java.util.ArrayList
import java.util.Locale

import kotlin.random.Random

/**
 * Holds no fields of its own; the only state these functions share lives in AlriRa.
 */
object LauncherUtils {
/**
 * Takes the device-wide locale and keeps only its language, so en_US becomes en. It makes that the
 * JVM default and applies it to the resources of the activity's base context.
 */
fun applySystemLocale(context: Activity)
{
    //Ensure user is using system locale
    var locale: Locale = Resources.getSystem().getConfiguration().locale
    locale = Locale(locale.getLanguage())
    val currConf: Configuration = context.getResources().getConfiguration()
    val newConf = Configuration(currConf)
    Locale.setDefault(locale)
    newConf.setLocale(locale)
    context.getBaseContext().getResources().updateConfiguration(newConf, context.getBaseContext().getResources().getDisplayMetrics())
}

/**
 * Settings are read fresh from AlriRa.settings on every call, each with the default written beside
 * it, so values saved before launch take effect.
 */
fun createLaunchIntent(context: Context, game: Game): Intent
{
    // A blank id, including one made only of spaces, is replaced by one derived from the title, so
    // the same title always yields the same id extra.
    val id: String = if (game.id.isNotBlank()) game.id else generateGameId(game.title)
    val settings: Settings = AlriRa.settings
    // The preload list holds only prewrite.rb. The postload list starts with postwrite.rb, and
    // each enabled fix is appended in the order below. For example, with cheats on for type rpgmxp
    // and other defaults, it becomes postwrite.rb, cheat_rpgmxp.rb, pokefix.rb,
    // inoritilemapfix.rb, disableautotiles.rb.
    val preloadScripts: ArrayList<String> = arrayListOf("prewrite.rb")
    val postloadScripts: ArrayList<String> = arrayListOf("postwrite.rb")

    val debug: Boolean = settings.rpg.getBoolean("debug", false)
    val cheats: Boolean = settings.app.getBoolean("cheats", false)
    // By default each lettered button maps to the key with the same letter, while l and r default
    // to Enter and Escape.
    val aKeyCode: Int = settings.gamepad.getInt("aKeyCode", KeyEvent.KEYCODE_A)
    val bKeyCode: Int = settings.gamepad.getInt("bKeyCode", KeyEvent.KEYCODE_B)
    val cKeyCode: Int = settings.gamepad.getInt("cKeyCode", KeyEvent.KEYCODE_C)
    val xKeyCode: Int = settings.gamepad.getInt("xKeyCode", KeyEvent.KEYCODE_X)
    val yKeyCode: Int = settings.gamepad.getInt("yKeyCode", KeyEvent.KEYCODE_Y)
    val zKeyCode: Int = settings.gamepad.getInt("zKeyCode", KeyEvent.KEYCODE_Z)
    val lKeyCode: Int = settings.gamepad.getInt("lKeyCode", KeyEvent.KEYCODE_ENTER)
    val rKeyCode: Int = settings.gamepad.getInt("rKeyCode", KeyEvent.KEYCODE_ESCAPE)
    val btnOpacity: Int = settings.gamepad.getInt("btnOpacity", 100)
    val btnScale: Int = settings.gamepad.getInt("btnScale", 100)

    val smoothScaling: Boolean = settings.rpg.getBoolean("smoothScaling", true)
    val vsync: Boolean = settings.rpg.getBoolean("vsync", true)
    val frameSkip: Boolean = settings.rpg.getBoolean("frameSkip", false)
    val solidFonts: Boolean = settings.rpg.getBoolean("solidFonts", false)
    val windowSize: String = settings.rpg.getString("windowSize", "640x480")
    val speedUp: String = settings.rpg.getString("speedUp", "1")
    val fontScale: String = settings.rpg.getString("fontScale", "0.7")
    val pathCache: Boolean = settings.rpg.getBoolean("pathCache", true)
    val prebuiltPathCache: Boolean = settings.rpg.getBoolean("prebuiltPathCache", false)
    val useRuby18: Boolean = settings.rpg.getBoolean("useRuby18", true)
    val copyText: Boolean = settings.rpg.getBoolean("copyText", false)
    val customFont: String = settings.rpg.getString("customFont", "")
    if(cheats)
    {
        // The script name uses the whole type string, so type rpgmvxace gets cheat_rpgmvxace.rb.
        postloadScripts.add("cheat_" + game.type + ".rb")
    }
    val pokefix: Boolean = settings.essentials.getBoolean("pokefix", true)
    if(pokefix)
    {
        postloadScripts.add("pokefix.rb")
    }
    val inorifix: Boolean = settings.essentials.getBoolean("inorifix", true)
    if(inorifix)
    {
        postloadScripts.add("inoritilemapfix.rb")
    }
    val pokeinput: Boolean = settings.essentials.getBoolean("pokeinput", false)
    if(pokeinput)
    {
        postloadScripts.add("pokeinput.rb")
    }
    val disableautotiles: Boolean = settings.essentials.getBoolean("disableautotiles", true)
    if(disableautotiles)
    {
        postloadScripts.add("disableautotiles.rb")
    }
    // Ren'Py and HTML settings are read and sent for every game type, whichever activity receives
    // the intent.
    val renpyAutosave: Boolean = settings.renpy.getBoolean("renpy_autosave", false)
    val renpyHwVideo: Boolean = settings.renpy.getBoolean("renpy_hw_video", false)
    val renpyPhonesmallvariant: Boolean = settings.renpy.getBoolean("renpy_phonesmallvariant", false)
    val uselocalsaves: Boolean = settings.html.getBoolean("uselocalsaves", true)
    val webgl: Boolean = settings.html.getBoolean("webgl", true)
    val useServer: Boolean = settings.html.getBoolean("useServer", false)
    val desktopMode: Boolean = settings.html.getBoolean("desktopMode", false)

    // Branches are tested top down with contains, so their order matters. rpgmvxace must come
    // before rpgmvx, because any type containing rpgmvxace also contains rpgmvx and would
    // otherwise take the rpgmvx action. Action-string intents are implicit and need an installed
    // activity that declares that action; class intents start activities in this app.
    val intent: Intent = when
    {
        game.type.contains("renpy") -> Intent("cyou.alrira.renpy.MainActivity")
        game.type.contains("rpgmxp") -> Intent("cyou.alrira.rpgmxp.MainActivity")
        game.type.contains("rpgmvxace") -> Intent("cyou.alrira.rpgmvxace.MainActivity")
        game.type.contains("rpgmvx") -> Intent("cyou.alrira.rpgmvx.MainActivity")
        game.type.contains("rpgmm") || game.type.contains("html") ->
        {
            // The crosswalk action is used only when the game folder holds a .crosswalk file;
            // otherwise the in-app NWJSActivity runs the game.
            if (File(game.folder + "/.crosswalk").exists()) Intent("com.alrira.alrira.crosswalk.MainActivity")
            else Intent(context, NWJSActivity::class.java)
        }
        game.type.contains("tyrano") -> Intent(context, TyranoActivity::class.java)
        game.type.contains("flash") -> Intent(context, RuffleActivity::class.java)
        else -> Intent("cyou.alrira.${game.type}.MainActivity")
    }

    // Android requires a new task to start an activity from a non-Activity context, and the
    // context here may be one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra("debug", debug)
    intent.putExtra("gameFolder", game.folder)
    // The same folder is sent under two keys, so a receiver can read either one.
    intent.putExtra("rgaPath", game.folder)
    intent.putExtra("execFile", game.execFile)
    intent.putExtra("id", id)
    intent.putExtra("type", game.type)

    intent.putExtra("aKeyCode", aKeyCode)
    intent.putExtra("bKeyCode", bKeyCode)
    intent.putExtra("cKeyCode", cKeyCode)
    intent.putExtra("xKeyCode", xKeyCode)
    intent.putExtra("yKeyCode", yKeyCode)
    intent.putExtra("zKeyCode", zKeyCode)
    intent.putExtra("lKeyCode", lKeyCode)
    intent.putExtra("rKeyCode", rKeyCode)
    intent.putExtra("btnOpacity", btnOpacity)
    intent.putExtra("btnScale", btnScale)

    intent.putExtra("customFont", customFont)
    intent.putExtra("smoothScaling", smoothScaling)
    intent.putExtra("vsync", vsync)
    intent.putExtra("frameSkip", frameSkip)
    intent.putExtra("solidFonts", solidFonts)
    // Some extra keys differ from the setting names: windowSize is sent as forcedDim and inorifix
    // as inori, and receivers must read these names.
    intent.putExtra("forcedDim", windowSize)
    intent.putExtra("speedUp", speedUp)
    intent.putExtra("fontScale", fontScale)
    intent.putExtra("pathCache", pathCache)
    intent.putExtra("prebuiltPathCache", prebuiltPathCache)
    intent.putExtra("useRuby18", useRuby18)
    intent.putExtra("copyText", copyText)

    intent.putExtra("pokefix", pokefix)
    intent.putExtra("inori", inorifix)
    intent.putExtra("pokeinput", pokeinput)
    intent.putExtra("disableautotiles", disableautotiles)
    // These lists are sent as String array-list extras, which is why they are typed ArrayList.
    intent.putStringArrayListExtra("preloadScripts", preloadScripts)
    intent.putStringArrayListExtra("postloadScripts", postloadScripts)
    intent.putExtra("cheats", cheats)

    intent.putExtra("renpy_autosave", renpyAutosave)
    intent.putExtra("renpy_hw_video", renpyHwVideo)
    intent.putExtra("renpy_phonesmallvariant", renpyPhonesmallvariant)

    intent.putExtra("uselocalsaves", uselocalsaves)
    intent.putExtra("webgl", webgl)
    intent.putExtra("useServer", useServer)
    intent.putExtra("desktopMode", desktopMode)
    return intent
}

fun generateGameId(title: String): String
{
    // Removes every character outside ASCII letters and digits, so the title "My Game 2!" gives
    // MyGame2.
    var id: String = title.replace("[^A-Za-z0-9]".toRegex(), "")
    // A title with no ASCII letters or digits gets random letters seeded with the title, so the
    // same title always gives the same id.
    if(id.isBlank())
    {
        // One random lowercase letter per title character
        val random = Random(title.hashCode())
        // The generated id has as many letters as the title has characters.
        for (char in title) id += ('a'..'z').random(random)
    }
    return id
}

/**
 * The map is loaded only on first use and then cached in AlriRa.gameMap. Any failure returns an
 * empty list.
 */
fun getGameList(): MutableList<Game>
{
    val returnList = mutableListOf<Game>()
    try
    {
        // The load happens only while the cache is null. A load that throws leaves it null, so the
        // next call tries again.
        if (AlriRa.gameMap == null) AlriRa.gameMap = GameMapLoader.load()
        val gameMap = AlriRa.gameMap!!
        if (gameMap.map.isNotEmpty())
        {
            // Only the values are kept, in the map's iteration order; an empty map gives an empty
            // list.
            for ((key, value) in gameMap.map) returnList.add(value)
        }
        return returnList
    } catch (ex: Exception)
    {
        // The exception itself is not logged, and callers get an empty list, the same result as
        // having no games.
        LogUtils.log("Could not get game list.")
        return ArrayList()
    }
}

/**
 * Runs the loading on the IO dispatcher and resumes the caller with the list, so it can be called
 * from the main thread.
 */
suspend fun getGameListAsync(): MutableList<Game> = withContext(Dispatchers.IO) { getGameList() }

/**
 * Picks the message and store link by exact equality with type, unlike the contains checks in
 * createLaunchIntent. The three RPG Maker types share one plugin link, and any other type gets the
 * unsupported message.
 */
fun showUnsupportedDialog(context: Context, type: String)
{
    var message: String = ""
    var url: String = "https://play.google.com/store/apps/details?id=cyou.alrira."
    when(type)
    {
        "rpgmxp" -> { message = context.getString(R.string.plugin_needed, "RPG Maker Plugin"); url = url + "rpgm" }
        "rpgmvx" -> { message = context.getString(R.string.plugin_needed, "RPG Maker Plugin"); url = url + "rpgm" }
        "rpgmvxace" -> { message = context.getString(R.string.plugin_needed, "RPG Maker Plugin"); url = url + "rpgm" }
        "renpy" -> { message = context.getString(R.string.plugin_needed, "Ren'Py Plugin"); url = url + "renpy" }
        else -> { message = context.getString(R.string.joiaddgameview_gametype_not_supported); url = "" }
    }
    // Posting to the main looper lets callers on any thread show the dialog on the main thread.
    Handler(Looper.getMainLooper()).post {
        MaterialDialog(context).show {
            title(R.string.error)
            message(text = message)
            // No plugin plays an unsupported type, so there is nothing to install.
            if (url.isNotEmpty()) positiveButton(R.string.install) {
                try {
                    // Opens the store link with ACTION_VIEW. If startActivity throws, for instance
                    // when nothing can open the link, the error is only logged.
                    val intent: Intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    context.startActivity(intent)
                }
                catch (ex: Exception)
                {
                    LogUtils.log("Launcher : " + ex.message)
                }
            }
            negativeButton(R.string.cancel) { dismiss() }
        }
    }
}

/**
 * Extracts a zipped game, saves it to the game map unless its id is already listed, and refreshes
 * the list.
 */
fun addGame(context: Context, file: ZipFile, games: MutableList<Game>, recyclerView: RecyclerView)
{
    // Both flags are set inside the coroutine and read after the try block that sets them.
    var idExist = false
    var success = false
    // Runs on the main dispatcher, so the dialogs and the adapter are touched directly from the
    // coroutine.
    GlobalScope.launch(Dispatchers.Main) {
        val loadingDialog = MaterialDialog(context).apply {
            // The dialog cannot be cancelled, so it stays up through extraction until one of the
            // outcome branches below dismisses it.
            cancelable(false)
            customView(R.layout.dialog_progress)
        }
        val loadingIndicator = loadingDialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
        loadingDialog.show()
        try
        {
            // A null game skips everything, leaving success false, so the cant-read dialog is
            // shown.
            val game = RGA.getGameAsync(file)
            if (game != null)
            {
                // Duplicates are judged against the list passed in, not against the saved map.
                games.forEach { g -> if(g.id == game.id) idExist = true }
                // Extraction runs even for a known id, so that game's files are written again into
                // game.folder.
                RGA.unrgaAsync(context, file, File(game.folder), loadingIndicator)

                // The icon path is <external files dir>/<id>/icon.png.
                val iconFile = File("${context.getExternalFilesDir(null)!!.absolutePath}${File.separator}${game.id}${File.separator}icon.png")
                if(!ZipExtractor.extractEntry(game.icon!!, file, iconFile))
                {
                    // If the icon entry could not be extracted, the bundled icon.png asset is
                    // copied there instead, on the IO dispatcher.
                    withContext(Dispatchers.IO) { FileUtils.writeIsToFileAsync(context.assets.open("icon.png"), iconFile) }
                }
                if(!idExist)
                {
                    // The map is reloaded from storage rather than taken from the cache. It is
                    // then saved and stored in AlriRa.gameMap, so getGameList sees the new game
                    // without another load.
                    val gameMap = GameMapLoader.load()
                    gameMap.map[game.id] = game
                    gameMap.save()
                    AlriRa.gameMap = gameMap
                    games.add(game)
                    LogUtils.log("Launcher : ${file.file.name} is added to the launcher")
                }
                success = true
            }
        } catch (ex: Exception)
        {
            // Any exception from reading, extracting or saving is logged and ends in the cant-read
            // dialog.
            success = false
            LogUtils.log("Launcher : ${ex.message}")
        }
        if(!success)
        {
            loadingDialog.dismiss()
            MaterialDialog(context).show{
                message(R.string.cant_read_file)
                positiveButton(R.string.ok) { dismiss() }
            }
        }
        else
        {
            loadingDialog.dismiss()
        }
        // A new id gets the added message and a known id gets the updated one; a failure has
        // already shown its own dialog.
        if(success && !idExist)
        {
            MaterialDialog(context).show {
                message(R.string.add_game_suc)
                positiveButton(R.string.ok) { dismiss() }
            }
        }
        else if(success)
        {
            MaterialDialog(context).show {
                message(R.string.add_game_suc_upd)
                positiveButton(R.string.ok) { dismiss() }
            }
        }
        // The adapter is refreshed on both success and failure; it holds games itself.
        recyclerView.adapter?.notifyDataSetChanged()
    }
}

/**
 * Asks whether to extract the RPG Maker archive; Yes extracts it next to itself with progress.
 */
fun showRGSSAExtractDialog(context: Context, file: File)
{
    val dialog = MaterialDialog(context)
    dialog.title(R.string.decrypt)
    dialog.message(text = file.name)
    // The confirm action closes this dialog before starting extraction; the cancel action only
    // closes it. Both act on the dialog given here, not on the one passed to their invoke.
    dialog.positiveButton(R.string.ok, click = RgssaExtractConfirmAction(dialog, context, file))
    dialog.negativeButton(R.string.cancel, click = RgssaExtractCancelAction(dialog))
    dialog.show()
}
}
