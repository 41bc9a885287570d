/*
 * Base for the game-list tests. A JUnit temporary folder holds every game folder, and before each
 * test prepare grants storage permissions and points the app's default folder at it, so choosers
 * open there. Helpers build folders and .rga zips, write and read games.json, build MainActivity
 * and find its LauncherFragment grid, and drive MaterialDialogs by the texts found under their
 * views. Most helpers poll with waitFor, since the app finishes its saves, list loads and dialogs
 * later. hold sends timed touch events and advances the main looper between them.
 */
package com.MelmeTra.Fummy.games

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.NoUncaughtExceptions
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.adapters.GameListAdapter
import com.MelmeTra.Fummy.fragments.LauncherFragment
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMap
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.models.toPrimativeData
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.textfield.TextInputLayout
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Helpers for the game-list jobs: small game folders and archives, the launcher, its dialogs and choosers. */
abstract class GamesTest : AppTest() {
    /**
     * Deleted by JUnit after every test, together with every game folder made under root.
     */
    @get:Rule val tmp = TemporaryFolder()
    lateinit var root: File
    @get:Rule val uncaught = NoUncaughtExceptions()

    @Before
    fun prepare() {
        // A fresh root for each test, so no files carry over between tests.
        root = tmp.newFolder("games")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Choosers start here, so a test can name top-level folders such as "xp" directly.
        AlriRa.settings.app["defFolder"] = root.path.toPrimativeData()
    }

    /** A folder under [root] holding the given files (path to text). */
    fun folder(name: String, vararg files: Pair<String, String>): File = File(root, name).apply {
        mkdirs()
        // Parents are created first, so nested paths such as "www/js/rpg_core.js" work.
        files.forEach { (path, text) -> File(this, path).apply { parentFile!!.mkdirs() }.writeText(text) }
    }

    /** An archive with game.cfg written from [cfg] and the given files. */
    fun rga(file: File, cfg: String, vararg files: Pair<String, String>): File = file.apply {
        // zip4j creates the zip on the first addStream. game.cfg is always the first entry, and
        // the listed files follow.
        val zip = ZipFile(this)
        (listOf("game.cfg" to cfg) + files).forEach { (name, text) ->
            zip.addStream(text.byteInputStream(), ZipParameters().apply { fileNameInZip = name })
        }
    }

    /**
     * Keys by id, so a repeated id keeps the last game given. With no arguments it saves an empty
     * list.
     */
    fun saveGames(vararg games: Game) = GameMap(games.associateBy { it.id }.toMutableMap()).save()
    /** games.json as saved (empty while the app is still writing it). */
    fun savedGames(): Map<String, Game> = runCatching { GameMapLoader.load().map }.getOrDefault(emptyMap())

    /**
     * Set by every call to main, so a test can send a new intent to the current activity.
     */
    lateinit var mainController: ActivityController<MainActivity>

    fun main(data: Uri? = null): MainActivity {
        // Each call builds and resumes a new MainActivity, and the optional data Uri stands in for
        // an opened file.
        mainController = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setData(data)).setup()
        return mainController.get()
    }

    fun launcher(main: MainActivity): LauncherFragment {
        // The launcher may appear only after navigation has settled, so it is polled for.
        waitFor { main.getCurrentNavigationFragment(main.supportFragmentManager) is LauncherFragment }
        return main.getCurrentNavigationFragment(main.supportFragmentManager) as LauncherFragment
    }

    /** The next activity the app starts, past its storage permission requests. */
    fun started(): Intent {
        var next: Intent? = null
        // nextStartedActivity takes intents off the queue one by one, and intents with no
        // component are dropped until one with a component arrives.
        waitFor { next = shadowOf(app).nextStartedActivity; next?.component != null }
        return next!!
    }

    fun card(grid: RecyclerView, position: Int): View {
        // A view holder exists only once the grid has laid out that position.
        waitFor { grid.findViewHolderForAdapterPosition(position) != null }
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun grid(main: MainActivity): RecyclerView = launcher(main).gListView

    /**
     * Depth first, with each view listed before its children.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Every text under [view], shown or not. */
    fun allTexts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** Waits for a showing material dialog whose texts include [text]. */
    fun dialog(text: String): MaterialDialog {
        // Only dialogs still showing count.
        fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().filter { it.isShowing }
        try {
            waitFor { shown().any { text in allTexts(it.view) } }
        } catch (e: AssertionError) {
            // On timeout, the error lists the texts of every showing dialog.
            throw AssertionError("no dialog shows \"$text\": " + shown().map { allTexts(it.view) })
        }
        // When several match, the most recently shown one is used.
        return shown().last { text in allTexts(it.view) }
    }

    fun dialog(res: Int) = dialog(app.getString(res))

    fun MaterialDialog.press(which: WhichButton = WhichButton.POSITIVE) { getActionButton(which).performClick(); waitFor { true } }

    fun MaterialDialog.field(id: Int) = view.findViewById<TextInputLayout>(id).editText!!

    fun MaterialDialog.tap(id: Int) { view.findViewById<View>(id).performClick(); waitFor { true } }

    /** Taps the list item of [dialog] that shows [name]. */
    fun tapItem(dialog: MaterialDialog, name: String) {
        // The dialog's first RecyclerView holds its items.
        val list = views(dialog.view).filterIsInstance<RecyclerView>().first()
        var item: View? = null
        waitFor {
            // The list is measured and laid out by hand on every pass: 800 px wide exactly, with
            // height 0 meaning UNSPECIFIED. Its rows then exist as children and can be searched.
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0)
            list.layout(0, 0, 800, list.measuredHeight)
            item = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in allTexts(it) }
            item != null
        }
        item!!.performClick()
        waitFor { true }
    }

    /** In the file or folder chooser [chooser], taps the listed names in turn, then Choose. */
    fun choose(chooser: MaterialDialog, vararg names: String) {
        names.forEach { tapItem(chooser, it) }
        // The chooser's positive button is enabled only once a valid pick is made.
        waitFor { chooser.getActionButton(WhichButton.POSITIVE).isEnabled }
        chooser.press()
    }

    /** A touch on the card at [from]: held, then dragged a little past the card at [to] when given, then released. */
    fun hold(grid: RecyclerView, from: Int, to: Int? = null) {
        // The center is in the grid's coordinates, taken from the card's bounds.
        fun center(p: Int) = card(grid, p).run { floatArrayOf((left + right) / 2f, (top + bottom) / 2f) }
        val looper = shadowOf(Looper.getMainLooper())
        // Every event of the gesture shares this down time.
        val t0 = SystemClock.uptimeMillis()
        fun touch(action: Int, xy: FloatArray) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0))
            // After each event the main looper runs 50 ms of time.
            looper.idleFor(Duration.ofMillis(50))
        }
        val start = center(from)
        touch(MotionEvent.ACTION_DOWN, start)
        // A full second held before any move, so the touch counts as a long press.
        looper.idleFor(Duration.ofSeconds(1))
        var at = start
        if (to != null) {
            val end = center(to)
            for (i in 1..24) {
                // The step divides by 20 but runs to 24, so the last move lands 1.2 of the way.
                // For centers at y 100 and 300, it stops at 340, just past the target card.
                at = floatArrayOf(start[0] + (end[0] - start[0]) * i / 20, start[1] + (end[1] - start[1]) * i / 20)
                touch(MotionEvent.ACTION_MOVE, at)
            }
        }
        touch(MotionEvent.ACTION_UP, at)
        // Two seconds after release, for the drop or the options sheet to finish.
        looper.idleFor(Duration.ofSeconds(2))
    }

    /** Holds the card at [position] and taps [item] on its options sheet. */
    fun option(main: MainActivity, position: Int, item: String) {
        val grid = grid(main)
        // The title is read before the hold, since the options sheet is found by it.
        val title = (grid.adapter as GameListAdapter).gameList[position].title
        hold(grid, position)
        tapItem(dialog(title), item)
    }

    /** The chooser opened by the button [id] of [owner], driven through [names]. */
    fun chooseWith(owner: MaterialDialog, id: Int, vararg names: String) {
        // The count taken before the tap reveals when the chooser has opened as a new dialog.
        val before = ShadowDialog.getShownDialogs().size
        owner.tap(id)
        waitFor { ShadowDialog.getShownDialogs().size > before }
        choose(ShadowDialog.getLatestDialog() as MaterialDialog, *names)
    }
}
