/*
 * Drives the settings screen end to end under Robolectric. Each test starts MainActivity, opens
 * Settings from the menu and works its switches, spinners and chooser dialogs. It then presses
 * Save and checks what lands in the configuration files, in AlriRa's global settings and theme,
 * and in a game's launch intent. Private helpers find the fragment the navigation host shows, wait
 * until the screen has loaded its values, and locate rows and colour swatches inside
 * MaterialDialog custom views. A theme change restarts MainActivity, so those helpers return the
 * newly started activity, and later steps must use it instead of the old one.
 */
package com.MelmeTra.Fummy.settings

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.activities.PluginEditorActivity
import com.MelmeTra.Fummy.fragments.LauncherFragment
import com.MelmeTra.Fummy.fragments.SettingsFragment
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.SettingsLoader
import com.MelmeTra.Fummy.models.Theme
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.models.getString
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.models.toPrimativeData
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64

/** The settings screen, reached from MainActivity's menu. */
class SettingsTest : AppTest() {

    /**
     * The navigation host keeps its destinations as child fragments; the last one in that list is
     * the one on screen, and null means none has been created yet.
     */
    private fun current(main: MainActivity): Fragment? =
        main.supportFragmentManager.findFragmentById(R.id.nav_host)?.childFragmentManager?.fragments?.lastOrNull()

    private fun newMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Menu Settings, as a user opens it; returns once the widgets show their values. */
    private fun openSettings(main: MainActivity): View {
        waitFor { current(main) is LauncherFragment }
        shadowOf(main).clickMenuItem(R.id.actionbar_settings)
        waitFor { (current(main) as? SettingsFragment)?.view != null }
        val root = current(main)!!.requireView()
        // The scale spinner's stored default is "100", which is not its first item, so a selected
        // index above 0 shows the screen has filled in its values.
        waitFor { root.spinner(R.id.btnScaleSpinner).selectedIndex > 0 }
        repeat(10) { Thread.sleep(30); waitFor { true } } // the consent switch is set after a read off the main thread
        return root
    }

    private fun View.switch(id: Int) = findViewById<SwitchMaterial>(id)
    private fun View.spinner(id: Int) = findViewById<MaterialSpinner>(id)
    /**
     * Reads the text of the selected item, so the assertions compare what the user sees and not
     * indices.
     */
    private fun View.chosen(id: Int) = spinner(id).getItems<String>()[spinner(id).selectedIndex]
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * A getter, so each use reads the consent file again and sees the latest Save.
     */
    private val gdpr get() = File(app.filesDir, "configuration/gdpr.json").readText()

    /**
     * Save is asynchronous, so the test waits for the saved message to appear anywhere in the
     * window before it reads files.
     */
    private fun save(main: MainActivity, root: View) {
        root.click(R.id.saveBtn)
        waitFor { texts(main.window.decorView).contains(main.getString(R.string.settings_saved)) }
    }

    /** The chooser's row named [name], once listed. */
    private fun row(name: String): View {
        val list = (dialog().getCustomView() as ViewGroup).getChildAt(0) as RecyclerView
        var row: View? = null
        waitFor {
            // Each poll measures and lays out the list by hand so that the RecyclerView creates
            // its row views. Without that pass childCount stays 0 and no row is found.
            list.measure(1000, 1000); list.layout(0, 0, 1000, 1000)
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { rowText(it) == name }
            row != null
        }
        return row!!
    }

    private fun tapRow(name: String) { row(name).performClick(); waitFor { true } }

    /**
     * Searches depth first and takes the first text it meets, so a row is named by its first
     * TextView.
     */
    private fun rowText(v: View): String? = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { rowText(v.getChildAt(it)) }
        else -> null
    }

    /** Picks swatch [color] in the colour dialog and returns the restarted activity. */
    private fun pickColor(main: MainActivity, color: Int): MainActivity {
        val row = dialog().getCustomView() as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.first { (it.background as android.graphics.drawable.ColorDrawable).color == color }.performClick()
        // Picking a colour restarts the app's activity. The old one must already be finishing, and
        // the next started intent becomes the activity the test keeps using.
        assertTrue(main.isFinishing)
        return start(nextStarted())
    }

    /**
     * Resolves a theme attribute and follows references, so colour attributes come back as the
     * final colour value.
     */
    private fun Activity.attr(attr: Int) = TypedValue().also { theme.resolveAttribute(attr, it, true) }.data
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    @Test
    fun menuOpensSettingsWithDefaultsSaveKeepsThemAndReachesTheLaunch() {
        val main = newMain()
        val root = openSettings(main)
        assertEquals(main.getString(R.string.settings), main.title)
        // every section starts collapsed; a tap on its title opens it, a second closes it
        for ((title, lay) in listOf(R.id.appSetsTitle to R.id.appSetsLay, R.id.gameSetsTitle to R.id.gameSetLay, R.id.rpgmSetsTitle to R.id.rpgmSetLay,
                R.id.pokeSetsTitle to R.id.pokeSetLay, R.id.gamepadSetsTitle to R.id.gamepadSetLay, R.id.renpySetsTitle to R.id.renpySetLay)) {
            val section = root.findViewById<View>(lay)
            assertEquals(View.GONE, section.visibility)
            root.click(title); assertEquals(View.VISIBLE, section.visibility)
            root.click(title); assertEquals(View.GONE, section.visibility)
        }
        // nothing stored: the defaults the screen's code gives
        assertEquals(listOf(true, true, false, false), listOf(R.id.cheatsSwitch, R.id.phonesmallvariantSwitch, R.id.useServerSwitch, R.id.relevantAdsSwitch).map { root.switch(it).isChecked })
        assertEquals(listOf("640x480", "1", "0.75", "Z", "CTRL_LEFT", "50", "100"), listOf(R.id.windowSizeSpinner, R.id.speedUpSpinner, R.id.fontScaleSpinner,
            R.id.xKeyCodeSpinner, R.id.yKeyCodeSpinner, R.id.btnOpSpinner, R.id.btnScaleSpinner).map { root.chosen(it) })

        root.switch(R.id.cheatsSwitch).isChecked = false
        root.switch(R.id.useServerSwitch).isChecked = true
        root.spinner(R.id.speedUpSpinner).selectedIndex = 2
        // Choices are made by item name, so the test does not depend on where "SPACE" sits in the
        // key list.
        root.spinner(R.id.aKeyCodeSpinner).selectedIndex = root.spinner(R.id.aKeyCodeSpinner).getItems<String>().indexOf("SPACE")
        root.spinner(R.id.lKeyCodeSpinner).selectedIndex = root.spinner(R.id.lKeyCodeSpinner).getItems<String>().indexOf("TAB")
        save(main, root)
        // With relevant ads left off, the stored consent value is the string "0".
        assertEquals("{\"value\":\"0\"}", gdpr)

        // back returns to the list; reopened, the screen shows what was saved
        main.onBackPressed()
        waitFor { current(main) is LauncherFragment }
        assertEquals(main.getString(R.string.appName), main.title)
        val again = openSettings(main)
        assertEquals(listOf(false, true), listOf(again.switch(R.id.cheatsSwitch).isChecked, again.switch(R.id.useServerSwitch).isChecked))
        assertEquals(listOf("3", "SPACE"), listOf(again.chosen(R.id.speedUpSpinner), again.chosen(R.id.aKeyCodeSpinner)))
        shadowOf(main).clickMenuItem(android.R.id.home)
        waitFor { current(main) is LauncherFragment }

        // a later start reads settings.json, and a game launch carries the values
        AlriRa.settings = SettingsLoader.load()
        val launch = LauncherUtils.createLaunchIntent(app, Game("G", "g", app.filesDir.path, "Game.exe", null, null, "rpgmxp"))
        assertEquals(listOf(false, true), listOf(launch.getBooleanExtra("cheats", true), launch.getBooleanExtra("useServer", false)))
        assertEquals("3", launch.getStringExtra("speedUp"))
        // 62 and 61 are KeyEvent's codes for the SPACE and TAB chosen above. rKeyCode was never
        // touched, so 111 is its stored default.
        assertEquals(listOf(62, 61, 111), listOf("aKeyCode", "lKeyCode", "rKeyCode").map { launch.getIntExtra(it, 0) })
        // With cheats off, an rpgmxp launch leaves the cheat script out of the scripts loaded
        // after start.
        assertFalse(launch.getStringArrayListExtra("postloadScripts")!!.contains("cheat_rpgmxp.rb"))
    }

    @Test
    fun storedValuesShowAndResetRestoresAndSavesTheDefaults() {
        // Starts from the defaults, changes one value in each group, and saves before MainActivity
        // is built, so the screen's first read finds them.
        SettingsLoader.loadDefault().apply {
            app["cheats"] = false.toPrimativeData()
            html["webgl"] = false.toPrimativeData()
            rpg["windowSize"] = "1024x768".toPrimativeData()
            gamepad["xKeyCode"] = 29.toPrimativeData()
            gamepad["btnOpacity"] = 80.toPrimativeData()
            essentials["pokeinput"] = true.toPrimativeData()
        }.save()
        AlriRa.settings = SettingsLoader.load()
        val main = newMain()
        val root = openSettings(main)
        assertEquals(listOf(false, false, true), listOf(R.id.cheatsSwitch, R.id.webglSwitch, R.id.pokeinputSwitch).map { root.switch(it).isChecked })
        // The stored key code 29 is shown as "A", the name KeyNameShadow gives it without the
        // KEYCODE_ prefix.
        assertEquals(listOf("1024x768", "A", "80"), listOf(R.id.windowSizeSpinner, R.id.xKeyCodeSpinner, R.id.btnOpSpinner).map { root.chosen(it) })

        root.click(R.id.resetSettingsButton)
        // The reset finishes asynchronously; cheats returning to its default of true marks the
        // point at which the other widgets have also been refilled.
        waitFor { root.switch(R.id.cheatsSwitch).isChecked }
        assertEquals(listOf(true, false), listOf(root.switch(R.id.webglSwitch).isChecked, root.switch(R.id.pokeinputSwitch).isChecked))
        assertEquals(listOf("640x480", "Z", "50"), listOf(R.id.windowSizeSpinner, R.id.xKeyCodeSpinner, R.id.btnOpSpinner).map { root.chosen(it) })
        assertEquals(SettingsLoader.loadDefault(), SettingsLoader.load())
        // Reset rewrites settings.json and replaces the global settings object as well, so both
        // equal freshly loaded defaults.
        assertEquals(SettingsLoader.loadDefault(), AlriRa.settings)
    }

    @Test
    fun relevantAdsSavesAUrlSafeConsentStringAndShowsItOn() {
        val main = newMain()
        val root = openSettings(main)
        root.switch(R.id.relevantAdsSwitch).isChecked = true
        // The time is taken in tenths of a second, the unit of the timestamp inside the consent
        // string.
        val before = System.currentTimeMillis() / 100
        save(main, root)
        val value = Regex("\\{\"value\":\"(.*)\"}").matchEntire(gdpr)!!.groupValues[1]
        // Only the URL-safe Base64 alphabet is allowed, with no padding characters.
        assertTrue(value, value.matches(Regex("[A-Za-z0-9_-]+")))
        // 337 bits padded to 43 bytes: the version (2) in the first 6 bits, then the time in tenths of a second
        val bits = Base64.getUrlDecoder().decode(value).joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        // 43 bytes are 344 bits, the 337 encoded bits plus 7 bits of padding.
        assertEquals(344, bits.length)
        assertEquals(2, bits.substring(0, 6).toInt(2))
        // Bits 6 to 41 hold a 36-bit count of tenths of a second. It must fall from 0 to 50 after
        // the time taken before Save, so it is within five seconds.
        assertTrue(bits.substring(6, 42).toLong(2) - before in 0..50)
        main.onBackPressed()
        val again = openSettings(main)
        waitFor { again.switch(R.id.relevantAdsSwitch).isChecked }
    }

    @Test
    fun backgroundAccentAndFollowSystemThemeSurviveTheRestart() {
        val dark = newMain()
        // With no theme.json, the app starts on the dark background.
        assertEquals(color(R.color.colorBackgroundDark), dark.attr(android.R.attr.colorBackground))
        openSettings(dark).click(R.id.backgroundButton)
        val amoled = pickColor(dark, color(R.color.colorBackgroundAmoled))
        assertEquals(color(R.color.colorBackgroundAmoled), amoled.attr(android.R.attr.colorBackground))
        // The theme file stores the colour as its decimal int, so the test searches for that
        // number as text.
        assertTrue(File(app.filesDir, "configuration/theme.json").readText().contains("${color(R.color.colorBackgroundAmoled)}"))

        openSettings(amoled).click(R.id.accentButton)
        // Changing the accent keeps the AMOLED background picked before.
        val mint = pickColor(amoled, color(R.color.colorMint))
        assertEquals(listOf(color(R.color.colorBackgroundAmoled), color(R.color.colorMint)),
            listOf(mint.attr(android.R.attr.colorBackground), mint.attr(R.attr.colorAccent)))

        // following the system (day here) turns the background light; what was saved before stays,
        // and a later Save keeps the switch
        val root = openSettings(mint)
        root.switch(R.id.cheatsSwitch).isChecked = false
        save(mint, root)
        root.switch(R.id.followSystemThemeSwitch).isChecked = true
        // Flipping the switch restarts the activity at once, without Save.
        assertTrue(mint.isFinishing)
        val light = start<MainActivity>(nextStarted())
        assertEquals(color(R.color.colorBackgroundLighter), light.attr(android.R.attr.colorBackground))
        // the other activities take the same theme
        assertEquals(color(R.color.colorMint), Robolectric.buildActivity(PluginEditorActivity::class.java).setup().get().attr(R.attr.colorAccent))
        val again = openSettings(light)
        assertEquals(listOf(true, false), listOf(again.switch(R.id.followSystemThemeSwitch).isChecked, again.switch(R.id.cheatsSwitch).isChecked))
        save(light, again)
        // Only this later Save writes followsystemtheme to settings.json.
        assertTrue(SettingsLoader.load().app.getBoolean("followsystemtheme", false))
    }

    /** The colour a spinner's library paints over its white box (or its drop-down's). */
    private fun boxColor(box: Drawable) = ((box as LayerDrawable).getDrawable(box.numberOfLayers - 1).colorFilter as PorterDuffColorFilter?)?.color ?: Color.WHITE

    @Test
    fun spinnerValuesAreReadableOnEveryBackground() {
        for (background in listOf(R.color.colorBackgroundDark, R.color.colorBackgroundLighter, R.color.colorBackgroundAmoled)) {
            // Sets the global theme directly, with a grey accent, before each activity is built,
            // so the inflated layouts pick up that background.
            AlriRa.theme = Theme(color(background), color(R.color.colorGrey))
            val activity = Robolectric.buildActivity(PluginEditorActivity::class.java).setup().get()
            val layouts = listOf(activity.layoutInflater.inflate(R.layout.fragment_settings, null)) +
                listOf(R.layout.settings_layout, R.layout.dialog_rate, R.layout.dialog_filter).map { MaterialDialog(activity).customView(it).getCustomView() }
            val spinners = layouts.flatMap { all(it) }.filterIsInstance<MaterialSpinner>()
            // The count of spinners across the four layouts is fixed here, so adding or removing
            // one in any of them breaks this check.
            assertEquals(26, spinners.size)
            for (spinner in spinners) for (box in listOf(spinner.background, spinner.popupWindow.background))
                // The text colour is checked against the box and against the drop-down, and each
                // must reach a contrast ratio of at least 3:1.
                assertTrue(ColorUtils.calculateContrast(spinner.currentTextColor, boxColor(box)) >= 3)
        }
    }

    @Test
    fun languageFolderAndFontChoosers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The font's upper-case extension and the empty sub folder give the choosers one file and
        // one folder to list.
        val games = File(Environment.getExternalStorageDirectory(), "games").apply { mkdirs() }
        val font = File(games, "Pixel.TTF").apply { writeText("font") }
        File(games, "sub").mkdir()
        val main = newMain()
        val root = openSettings(main)

        root.click(R.id.languageButton)
        // The language button hands off to the system locale settings instead of offering an
        // in-app list.
        assertEquals(android.provider.Settings.ACTION_LOCALE_SETTINGS, nextStarted().action)

        root.click(R.id.defFolderButton)
        tapRow("games")
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        // the font chooser opens in the chosen folder; OK stores the font at once
        root.click(R.id.customFontButton)
        tapRow(font.name)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        // The chosen font is in settings.json right after OK, before Save is pressed.
        assertEquals(font.absolutePath, SettingsLoader.load().rpg.getString("customFont", ""))
        // Save keeps the font and stores the folder; a Clear after it keeps what was saved
        save(main, root)
        val game = Game("G", "g", games.path, null, null, null, "rpgmxp")
        assertEquals(font.absolutePath, LauncherUtils.createLaunchIntent(app, game).getStringExtra("customFont"))
        root.click(R.id.customFontButton)
        // The font dialog's negative button clears the font and writes that to disk straight away.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        val saved = SettingsLoader.load()
        // The fallback "x" shows that customFont is stored as an empty string, not missing.
        assertEquals(listOf(games.absolutePath, ""), listOf(saved.app.getString("defFolder", ""), saved.rpg.getString("customFont", "x")))
        assertEquals("", LauncherUtils.createLaunchIntent(app, game).getStringExtra("customFont"))

        // the import chooser opens in the saved folder
        main.onBackPressed()
        waitFor { current(main) is LauncherFragment }
        shadowOf(main).clickMenuItem(R.id.actionbar_import)
        // Finding "sub" proves the import chooser opened in the saved games folder.
        row("sub")
    }
}
