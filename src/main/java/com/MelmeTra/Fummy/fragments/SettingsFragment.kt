/*
 * Builds the settings screen. onCreateView forces the system language onto the activity resources,
 * inflates the layout and looks up each control. It then fills those controls from AlriRa.settings
 * in a main-thread coroutine. Six collapsible sections share SectionToggleListener, and small
 * listener classes handle the theme, folder, language and font choices by writing back into this
 * fragment's fields or into the settings and saving them. The fragment fields are shared state:
 * background and accent come from ThemeLoader and drive the theme restarts, defaultFolder seeds
 * both file dialogs, and most of the others are handed in as fallbacks when the controls are
 * filled. Saving and resetting the form are handed to SettingsSaveClickListener and
 * SettingsClickListener, which receive the controls.
 */
package com.MelmeTra.Fummy.fragments

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Settings
import com.MelmeTra.Fummy.models.SettingsLoader
import com.MelmeTra.Fummy.models.ThemeLoader
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.models.getInt
import com.MelmeTra.Fummy.models.getString
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.models.toPrimativeData
import com.MelmeTra.Fummy.utilities.LogUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.files.selectedFile
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jaredrummler.materialspinner.MaterialSpinner

import app.ui.widget.ViewHelper
import app.talvivia.ThemeUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Keeps no settings map of its own: AlriRa.settings stays the source, and it is read again
 * wherever a save may have replaced it since the view was made.
 */
class SettingsFragment : Fragment() {
    /**
     * Theme colour ints, 0 until the ThemeLoader coroutine or a colour picker sets them; the
     * follow-system switch compares background against the dark and light colours.
     */
    var background = 0
    var accent = 0
    /**
     * Set from the stored flag in onCreateView; the switch listener reads the switch itself, not
     * this field.
     */
    var followSystemTheme = false
    /**
     * Replaced in onCreateView with the external storage path; it is the start folder for both the
     * folder chooser and the font chooser, and FolderClickListener overwrites it.
     */
    var defaultFolder = ""
    var smoothScaling: Boolean = true
    var vsync: Boolean = true
    /**
     * Depends on the API level: on API 28 pathCache is true and prebuiltPathCache false, on API 30
     * the reverse, and on API 29 itself both are false.
     */
    var pathCache: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    var prebuiltPathCache: Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
    /**
     * These strings are matched by text against the spinner items, so each must equal an entry or
     * the index lookup in onCreateView gives -1.
     */
    var fontScale: String = "0.75"
    var windowSize: String = "640x480"
    var speedUp: String = "1"
    var useRuby18: Boolean = true
    /**
     * Read-only values, used only as the second argument when the essentials switches are filled.
     */
    val pokefix: Boolean = true
    val inorifix: Boolean = true
    var cheats: Boolean = true
    var disableAutotiles: Boolean = true
    var webgl: Boolean = true

    // Expands or collapses a settings section and rotates its arrow; section 0 uses an ImageView arrow
    private class SectionToggleListener(private val section:Int, private val layout:Any, private val arrow:Any) : View.OnClickListener {
        /**
         * Every branch toggles between VISIBLE and GONE. A section that is GONE or INVISIBLE opens
         * and its arrow turns to 180 degrees over one second; an open section closes and its arrow
         * turns back to 0. Any section number outside 0..5 throws.
         */
        override fun onClick(view: View) = when(section) {
            0 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageView).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageView).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            // Sections 1 through 5 have identical bodies and cast the arrow to ImageButton, so the
            // number passed in must match the arrow's view type or the first tap throws
            // ClassCastException.
            1 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            2 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            3 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            4 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            5 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            else -> throw NullPointerException()
        }
    }
    /**
     * Inner, so it can read defaultFolder and requireContext of the fragment; the ref is the same
     * holder the reset listener gets, and either of them may swap its element.
     */
    private inner class FontPickerListener(private val ref:Ref.ObjectRef<Settings>) : View.OnClickListener {
        override fun onClick(view: View) {
            // Save replaces AlriRa.settings, so the font goes into the settings now in force.
            ref.element = AlriRa.settings
            val dialog = MaterialDialog(requireContext())
            // Directories always pass so the user can move through folders; files pass only when
            // the lowercased extension is "ttf", so "Font.TTF" shows and "font.otf" does not.
            val ttfFilter: (File) -> Boolean = f@{
                if(it.isDirectory)
                    return@f true
                else
                    return@f (it.extension.lowercase() contentEquals "ttf")
            }
            dialog.title(R.string.choose)
            // The selection callback does nothing; the chosen file is read back through
            // selectedFile when OK is tapped.
            dialog.fileChooser(context = requireContext(),
                initialDirectory = defaultFolder.run(::File),
                filter = ttfFilter)
            { _, _ ->

            }
            // With no file selected, OK changes nothing. Otherwise the absolute path is stored
            // under customFont in the rpg map, and the settings are saved at once rather than
            // waiting for the save button.
            dialog.positiveButton(R.string.ok) { dialog ->
                if(dialog.selectedFile() != null) {
                    (this.ref.element).rpg.put("customFont", (dialog.selectedFile()?.absolutePath
                            ?: "").toPrimativeData())
                    (this.ref.element).save()
                }
            }
            // Clearing stores an empty string under customFont and saves, whatever is selected in
            // the dialog.
            dialog.negativeButton (R.string.clear) {
                (this.ref.element).rpg.put("customFont", "".toPrimativeData())
                (this.ref.element).save()
            }
            dialog.show()
        }
    }
    /**
     * Replaces both the global settings and the shared ref with one fresh object, then persists
     * it, so the app and this screen's listeners all hold the same defaults afterwards.
     */
    @Suppress("SameParameterValue")
    internal fun loadDefault(ref:Ref.ObjectRef<Settings>) {
        val newSettings = SettingsLoader.loadDefault()
        AlriRa.settings = newSettings
        ref.element = newSettings
        newSettings.save()
    }
    // Opens the system language settings, since every screen follows the system language.
    private class LanguageClickListener(private val fragment: SettingsFragment, private val settings: Settings) : View.OnClickListener {
        override fun onClick(view: View) {
            fragment.startActivity(Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS))
        }
    }
    // The chosen folder is kept in defaultFolder until the save button stores it as defFolder.
    private class FolderClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
        /**
         * The dialog opens at defaultFolder; the callback only updates that field, so nothing is
         * saved until the save button runs.
         */
        override fun onClick(view: View) {
            val context = fragment.requireContext()
            MaterialDialog(context).show {
                title(R.string.choose)
                folderChooser(context, File(fragment.defaultFolder)) { _, folder -> fragment.defaultFolder = folder.absolutePath }
                positiveButton(R.string.choose)
                negativeButton(R.string.cancel)
            }
        }
    }
    private class BackgroundClickListener(private val fragment: SettingsFragment, private val backgroundColors: IntArray) : View.OnClickListener {
        /**
         * The picked background is stored, then applied with the current accent, and the activity
         * restarts.
         */
        override fun onClick(view: View) = fragment.pickColor(backgroundColors) { picked ->
            fragment.background = picked
            fragment.restartWithTheme(picked, fragment.accent)
        }
    }
    // The dark background offers grey; the others offer the light color in its place, which maps
    // back to grey when picked.
    private class AccentClickListener(private val fragment: SettingsFragment, private val backgroundDark: Int, private val accentColorsNoGrey: IntArray,
                                      private val accentColors: IntArray, private val accentGrey: Int, private val backgroundLight: Int) : View.OnClickListener {
        /**
         * For example, with the AMOLED background the list is accentColorsNoGrey; tapping its
         * first swatch, backgroundLight, stores accentGrey. With the dark background, grey is
         * offered directly.
         */
        override fun onClick(view: View) =
            fragment.pickColor(if (fragment.background == backgroundDark) accentColors else accentColorsNoGrey) { picked ->
                fragment.accent = if (picked == backgroundLight) accentGrey else picked
                fragment.restartWithTheme(fragment.background, fragment.accent)
            }
    }
    // One swatch per color in a row; a tap closes the dialog and hands the color on.
    private fun pickColor(colors: IntArray, onPick: (Int) -> Unit) {
        // A LinearLayout is horizontal by default, so the swatches sit side by side.
        val row = LinearLayout(requireContext())
        // The dialog is built before the swatches so that each swatch's click handler can dismiss
        // it.
        val dialog = MaterialDialog(requireContext()).customView(view = row)
        // 48 dp in pixels; at density 2.0 this gives 96 px of swatch height.
        val size = (48 * resources.displayMetrics.density).toInt()
        for (color in colors) {
            row.addView(View(requireContext()).apply {
                setBackgroundColor(color)
                setOnClickListener { dialog.dismiss(); onPick(color) }
            }, LinearLayout.LayoutParams(0, size, 1f))
        }
        dialog.show()
    }
    // The theme is saved, then the activity restarts with its own intent as the switch below does.
    private fun restartWithTheme(background: Int, accent: Int) {
        // The theme is applied before finish and restart, so the new activity instance starts with
        // the new colours.
        ThemeUtils.applyTheme(requireActivity(), background, accent)
        requireActivity().finish()
        startActivity(requireActivity().intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        // Only the language of the system configuration is kept, so pt-BR becomes Locale("pt"). It
        // is set as the JVM default and pushed into the base context resources before inflating,
        // so inflated strings follow the system language.
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(activity.resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        activity.baseContext.resources.updateConfiguration(config, activity.baseContext.resources.displayMetrics)
        return inflater.inflate(R.layout.fragment_settings, container, false).apply {
            // Read once here; listeners that save later read AlriRa.settings again instead of
            // using this reference.
            val settings = AlriRa.settings
            // A single mutable holder shared by the font picker and the reset listener, so a swap
            // made by one is seen by the other.
            val settingsRef = Ref.ObjectRef<Settings>().also { it.element = settings }

            // App Settings
            val appSetsLay = findViewById<LinearLayout>(R.id.appSetsLay)
            val appSetsTitle = findViewById<RelativeLayout>(R.id.appSetsTitle)
            val appSetsBtn = findViewById<ImageButton>(R.id.appSetsBtn)

            val languageButton = findViewById<MaterialButton>(R.id.languageButton)

            val defFolderButton = findViewById<MaterialButton>(R.id.defFolderButton)

            val followSystemThemeSwitch = findViewById<SwitchMaterial>(R.id.followSystemThemeSwitch)
            val backgroundButton = findViewById<MaterialButton>(R.id.backgroundButton)
            val accentButton = findViewById<MaterialButton>(R.id.accentButton)

            val cheatsSwitch = findViewById<SwitchMaterial>(R.id.cheatsSwitch)
            val debugSwitch = findViewById<SwitchMaterial>(R.id.debugSwitch)
            val relevantAdsSwitch = findViewById<SwitchMaterial>(R.id.relevantAdsSwitch)

            // Every section starts collapsed. The numbers given to SectionToggleListener are 3
            // app, 4 renpy, 5 game, 0 rpg, 1 essentials and 2 gamepad, and only section 0 has an
            // ImageView arrow.
            appSetsLay.visibility = View.GONE
            appSetsTitle.setOnClickListener(SectionToggleListener(3, appSetsLay, appSetsBtn))

            // The switch is checked here, before its listener is attached further down, so setting
            // the initial state does not trigger a save or a restart.
            followSystemTheme = settings.app.getBoolean("followsystemtheme", false)
            followSystemThemeSwitch.isChecked = followSystemTheme

            languageButton.setOnClickListener(LanguageClickListener(this@SettingsFragment, settings))

            // Overwritten every time the view is created, so a folder picked but not saved is
            // dropped on recreation.
            defaultFolder = Environment.getExternalStorageDirectory().absolutePath
            defFolderButton.setOnClickListener(FolderClickListener(this@SettingsFragment))

            requireContext().resources.run {
                // Dark - Lighter - Amoled
                val backgroundDark = getColor(R.color.colorBackgroundDark)
                val backgroundLight = getColor(R.color.colorBackgroundLighter)
                val backgroundAmoled = getColor(R.color.colorBackgroundAmoled)

                // Grey - Mint - DeepPurple - Sea - Banana - Bloody
                val accentGrey = getColor(R.color.colorGrey)
                val accentMint = getColor(R.color.colorMint)
                val accentDeepPurple = getColor(R.color.colorDeepPurple)
                val accentSea = getColor(R.color.colorSea)
                val accentBanana = getColor(R.color.colorBanana)
                val accentBloody = getColor(R.color.colorBloody)

                // The background list order is light, dark, AMOLED, which is the order of the
                // swatches in the picker.
                val backgroundColors = intArrayOf(backgroundLight, backgroundDark, backgroundAmoled)
                val accentColors = intArrayOf(accentGrey, accentMint, accentDeepPurple, accentSea, accentBanana, accentBloody)
                // Same as accentColors except that grey's slot holds backgroundLight;
                // AccentClickListener maps that colour back to grey.
                val accentColorsNoGrey = intArrayOf(backgroundLight, accentMint, accentDeepPurple, accentSea, accentBanana, accentBloody)

                // Load the current theme colors off the main thread
                CoroutineScope(Dispatchers.IO).launch {
                    val theme = ThemeLoader.load()
                    this@SettingsFragment.background = theme.background
                    accent = theme.accent
                }

                followSystemThemeSwitch.setOnCheckedChangeListener { _, _ ->
                    val settings = AlriRa.settings // Save may have replaced them since the view was made
                    // The flag is written into the current app map, saved, and the object is
                    // stored back as the global settings.
                    settings.app["followsystemtheme"] = followSystemThemeSwitch.isChecked.toPrimativeData()
                    settings.save()
                    AlriRa.settings = settings
                    // Restart the activity when the theme to apply differs from the loaded one
                    if (followSystemThemeSwitch.isChecked) {
                        if (ThemeUtils.isNightMode(requireActivity())) {
                            if (this@SettingsFragment.background != backgroundDark) {
                                ThemeUtils.applyTheme(requireActivity(), backgroundDark, accent)
                                requireActivity().finish();
                                startActivity(requireActivity().intent);
                            }
                        } else {
                            if (this@SettingsFragment.background != backgroundLight) {
                                ThemeUtils.applyTheme(requireActivity(), backgroundLight, accent)
                                requireActivity().finish();
                                startActivity(requireActivity().intent);
                            }
                        }
                    } else {
                        // With the switch unchecked, the stored background is applied again with
                        // the current accent, and the activity restarts whenever that background
                        // differs from the one the current system mode would pick.
                        if (ThemeUtils.isNightMode(requireActivity())) {
                            if (this@SettingsFragment.background != backgroundDark) {
                                ThemeUtils.applyTheme(requireActivity(), this@SettingsFragment.background, accent)
                                requireActivity().finish();
                                startActivity(requireActivity().intent);
                            }
                        } else {
                            if (this@SettingsFragment.background != backgroundLight) {
                                ThemeUtils.applyTheme(requireActivity(), this@SettingsFragment.background, accent)
                                requireActivity().finish();
                                startActivity(requireActivity().intent);
                            }
                        }
                    }
                }

                // Both pickers get the colour arrays resolved above; the accent listener also
                // needs the dark, grey and light colours to choose its list and remap the light
                // swatch.
                backgroundButton.setOnClickListener(BackgroundClickListener(this@SettingsFragment, backgroundColors))
                accentButton.setOnClickListener(AccentClickListener(this@SettingsFragment, backgroundDark, accentColorsNoGrey, accentColors, accentGrey, backgroundLight))
            }

            // Renpy Settings
            val renpySetLay = findViewById<LinearLayout>(R.id.renpySetLay)
            val renpySetsTitle = findViewById<RelativeLayout>(R.id.renpySetsTitle)
            val renpySetsBtn = findViewById<ImageButton>(R.id.renpySetsBtn)

            val autosaveSwitch = findViewById<SwitchMaterial>(R.id.autosaveSwitch)
            val hwvideoSwitch = findViewById<SwitchMaterial>(R.id.hwvideoSwitch)
            val phonesmallvariantSwitch = findViewById<SwitchMaterial>(R.id.phonesmallvariantSwitch)

            renpySetLay.visibility = View.GONE
            renpySetsTitle.setOnClickListener(SectionToggleListener(4, renpySetLay, renpySetsBtn))

            // General Settings
            val gameSetLay = findViewById<LinearLayout>(R.id.gameSetLay)
            val gameSetsTitle = findViewById<RelativeLayout>(R.id.gameSetsTitle)
            val gameSetsBtn = findViewById<ImageButton>(R.id.gameSetsBtn)

            val localSaveSwitch = findViewById<SwitchMaterial>(R.id.localSaveSwitch)
            val webglSwitch = findViewById<SwitchMaterial>(R.id.webglSwitch)
            val useServerSwitch = findViewById<SwitchMaterial>(R.id.useServerSwitch)
            val desktopModeSwitch = findViewById<SwitchMaterial>(R.id.desktopModeSwitch)

            gameSetLay.visibility = View.GONE
            gameSetsTitle.setOnClickListener(SectionToggleListener(5, gameSetLay, gameSetsBtn))

            // Rpg Settings
            val rpgSetLay = findViewById<LinearLayout>(R.id.rpgmSetLay)
            val rpgSetsTitle = findViewById<RelativeLayout>(R.id.rpgmSetsTitle)
            val rpgSetsButton = findViewById<ImageView>(R.id.rpgmSetsBtn)

            val customFontButton = findViewById<MaterialButton>(R.id.customFontButton)
            val smoothScalingSwitch = findViewById<SwitchMaterial>(R.id.smoothScalingSwitch)
            val vsyncSwitch = findViewById<SwitchMaterial>(R.id.vsyncSwitch)
            val frameSkipSwitch = findViewById<SwitchMaterial>(R.id.frameSkipSwitch)
            val solidFontsSwitch = findViewById<SwitchMaterial>(R.id.solidFontsSwitch)
            val windowSizeSpinner = findViewById<MaterialSpinner>(R.id.windowSizeSpinner)
            val speedUpSpinner = findViewById<MaterialSpinner>(R.id.speedUpSpinner)
            val fontScaleSpinner = findViewById<MaterialSpinner>(R.id.fontScaleSpinner)
            val pathCacheSwitch = findViewById<SwitchMaterial>(R.id.pathCacheSwitch)
            val prebuiltPathCacheSwitch = findViewById<SwitchMaterial>(R.id.prebuiltPathCacheSwitch)
            val ruby18Switch = findViewById<SwitchMaterial>(R.id.ruby18Switch)
            val copyTextSwitch = findViewById<SwitchMaterial>(R.id.copyTextSwitch)

            rpgSetLay.visibility = View.GONE
            rpgSetsTitle.setOnClickListener(SectionToggleListener(0, rpgSetLay, rpgSetsButton))
            // The font picker gets settingsRef rather than settings, because the reset button may
            // replace the object it points to.
            customFontButton.setOnClickListener(FontPickerListener(settingsRef))

            // Essentials
            val pokeSetLay = findViewById<LinearLayout>(R.id.pokeSetLay)
            val pokeSetsTitle = findViewById<RelativeLayout>(R.id.pokeSetsTitle)
            val pokeSetsBtn = findViewById<ImageButton>(R.id.pokeSetsBtn)

            val pokefixSwitch = findViewById<SwitchMaterial>(R.id.pokefixSwitch)
            val inorifixSwitch = findViewById<SwitchMaterial>(R.id.inorifixSwitch)
            val pokeinputSwitch = findViewById<SwitchMaterial>(R.id.pokeinputSwitch)
            val disableAutotilesSwitch = findViewById<SwitchMaterial>(R.id.disableAutotilesSwitch)

            pokeSetLay.visibility = View.GONE
            pokeSetsTitle.setOnClickListener(SectionToggleListener(1, pokeSetLay, pokeSetsBtn))

            // Gamepad
            val gamepadSetLay = findViewById<LinearLayout>(R.id.gamepadSetLay)
            val gamepadSetsTitle = findViewById<RelativeLayout>(R.id.gamepadSetsTitle)
            val gamepadSetsBtn = findViewById<ImageButton>(R.id.gamepadSetsBtn)

            val xKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.xKeyCodeSpinner)
            val yKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.yKeyCodeSpinner)
            val zKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.zKeyCodeSpinner)
            val aKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.aKeyCodeSpinner)
            val bKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.bKeyCodeSpinner)
            val cKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.cKeyCodeSpinner)
            val lKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.lKeyCodeSpinner)
            val rKeyCodeSpinner = findViewById<MaterialSpinner>(R.id.rKeyCodeSpinner)

            val btnOpSpinner = findViewById<MaterialSpinner>(R.id.btnOpSpinner)
            val btnScaleSpinner = findViewById<MaterialSpinner>(R.id.btnScaleSpinner)

            gamepadSetLay.visibility = View.GONE
            gamepadSetsTitle.setOnClickListener(SectionToggleListener(2, gamepadSetLay, gamepadSetsBtn))

            val saveBtn = findViewById<FloatingActionButton>(R.id.saveBtn)
            val resetSettingsButton = findViewById<MaterialButton>(R.id.resetSettingsButton)

            // The reset listener gets the shared ref and every control it refills, but not
            // relevantAdsSwitch, the folder button or the colour buttons.
            resetSettingsButton.setOnClickListener(SettingsClickListener(this@SettingsFragment, settingsRef, followSystemThemeSwitch, cheatsSwitch,
                localSaveSwitch, webglSwitch, useServerSwitch, desktopModeSwitch, autosaveSwitch, hwvideoSwitch, phonesmallvariantSwitch,
                ruby18Switch, copyTextSwitch, smoothScalingSwitch, vsyncSwitch, frameSkipSwitch, solidFontsSwitch, pathCacheSwitch,
                prebuiltPathCacheSwitch, debugSwitch, windowSizeSpinner, speedUpSpinner, fontScaleSpinner, pokefixSwitch, inorifixSwitch,
                pokeinputSwitch, disableAutotilesSwitch, xKeyCodeSpinner, yKeyCodeSpinner, zKeyCodeSpinner, aKeyCodeSpinner, bKeyCodeSpinner,
                cKeyCodeSpinner, lKeyCodeSpinner, rKeyCodeSpinner, btnOpSpinner, btnScaleSpinner))

            // Items must be set before any selectedIndex below, since each index is found with
            // indexOf over getItems. If anything throws, the remaining controls keep their layout
            // state and the error is logged.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    xKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    yKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    zKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    aKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    bKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    cKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    lKeyCodeSpinner.setItems(ViewHelper.keyLabels)
                    rKeyCodeSpinner.setItems(ViewHelper.keyLabels)

                    btnOpSpinner.setItems(ViewHelper.alphaPercents)
                    btnScaleSpinner.setItems(ViewHelper.scalePercents)

                    windowSizeSpinner.setItems(AlriRa.constants.windowSizes)
                    speedUpSpinner.setItems(AlriRa.constants.speedUps)
                    fontScaleSpinner.setItems(AlriRa.constants.fontScales)

                    // Each switch takes the value read for its key. The second argument comes from
                    // the matching field where there is one, and otherwise from a literal.
                    cheatsSwitch.isChecked = settings.app.getBoolean("cheats", cheats)
                    localSaveSwitch.isChecked = settings.html.getBoolean("uselocalsaves", true)
                    webglSwitch.isChecked = settings.html.getBoolean("webgl", webgl)
                    useServerSwitch.isChecked = settings.html.getBoolean("useServer", false)
                    desktopModeSwitch.isChecked = settings.html.getBoolean("desktopMode", false)

                    autosaveSwitch.isChecked = settings.renpy.getBoolean("renpy_autosave", false)
                    hwvideoSwitch.isChecked = settings.renpy.getBoolean("renpy_hw_video", false)
                    phonesmallvariantSwitch.isChecked = settings.renpy.getBoolean("renpy_phonesmallvariant", true)

                    smoothScalingSwitch.isChecked = settings.rpg.getBoolean("smoothScaling", smoothScaling)
                    vsyncSwitch.isChecked = settings.rpg.getBoolean("vsync", vsync)
                    frameSkipSwitch.isChecked = settings.rpg.getBoolean("frameSkip", false)
                    solidFontsSwitch.isChecked = settings.rpg.getBoolean("solidFonts", false)
                    pathCacheSwitch.isChecked = settings.rpg.getBoolean("pathCache", pathCache)
                    prebuiltPathCacheSwitch.isChecked = settings.rpg.getBoolean("prebuiltPathCache", prebuiltPathCache)
                    debugSwitch.isChecked = settings.rpg.getBoolean("debug", false)
                    // indexOf returns -1 when the stored string is not among the spinner items.
                    windowSizeSpinner.selectedIndex = windowSizeSpinner.getItems<String>().indexOf(settings.rpg.getString("windowSize", windowSize))
                    speedUpSpinner.selectedIndex = speedUpSpinner.getItems<String>().indexOf(settings.rpg.getString("speedUp", speedUp))
                    fontScaleSpinner.selectedIndex = fontScaleSpinner.getItems<String>().indexOf(settings.rpg.getString("fontScale", fontScale))
                    ruby18Switch.isChecked = settings.rpg.getBoolean("useRuby18", useRuby18)
                    copyTextSwitch.isChecked = settings.rpg.getBoolean("copyText", false)

                    pokefixSwitch.isChecked = settings.essentials.getBoolean("pokefix", pokefix)
                    inorifixSwitch.isChecked = settings.essentials.getBoolean("inorifix", inorifix)
                    pokeinputSwitch.isChecked = settings.essentials.getBoolean("pokeinput", false)
                    disableAutotilesSwitch.isChecked = settings.essentials.getBoolean("disableautotiles", disableAutotiles)

                    // Stored ints are turned back into labels: 54 (KEYCODE_Z) gives "KEYCODE_Z",
                    // and after the prefix is removed "Z" is looked up in keyLabels. The second
                    // arguments differ per button, from KEYCODE_Z for x to KEYCODE_ESCAPE for r.
                    xKeyCodeSpinner.selectedIndex = xKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("xKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_"))
                    yKeyCodeSpinner.selectedIndex = yKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("yKeyCode", KeyEvent.KEYCODE_CTRL_LEFT)).removePrefix("KEYCODE_"))
                    zKeyCodeSpinner.selectedIndex = zKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("zKeyCode", KeyEvent.KEYCODE_Q)).removePrefix("KEYCODE_"))
                    aKeyCodeSpinner.selectedIndex = aKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("aKeyCode", KeyEvent.KEYCODE_X)).removePrefix("KEYCODE_"))
                    bKeyCodeSpinner.selectedIndex = bKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("bKeyCode", KeyEvent.KEYCODE_SHIFT_LEFT)).removePrefix("KEYCODE_"))
                    cKeyCodeSpinner.selectedIndex = cKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("cKeyCode", KeyEvent.KEYCODE_R)).removePrefix("KEYCODE_"))
                    lKeyCodeSpinner.selectedIndex = lKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("lKeyCode", KeyEvent.KEYCODE_ENTER)).removePrefix("KEYCODE_"))
                    rKeyCodeSpinner.selectedIndex = rKeyCodeSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(settings.gamepad.getInt("rKeyCode", KeyEvent.KEYCODE_ESCAPE)).removePrefix("KEYCODE_"))

                    // Opacity and scale are stored as ints and matched as text, so 50 becomes "50"
                    // before the lookup.
                    btnOpSpinner.selectedIndex = btnOpSpinner.getItems<String>().indexOf(settings.gamepad.getInt("btnOpacity", 50).toString())
                    btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf(settings.gamepad.getInt("btnScale", 100).toString())

                    // The value is computed on the Default dispatcher, and the coroutine resumes
                    // on the main thread to set the switch.
                    val gdprString = withContext(Dispatchers.Default) { loadGdprValue() }
                    relevantAdsSwitch.apply {
                        // The switch is off only when the string is exactly "0".
                        isChecked = !(gdprString as String).contentEquals("0")
                    }
                } catch (e: Exception) {
                    // Covers every step of the block, including setItems, the index lookups and
                    // the cast; the message is prefixed with "Launcher : ".
                    val log = "Launcher : ${e.message}"
                    val context = AlriRa.applicationContext

                    Log.d("AlriRa", log)
                    // The log is written on the IO dispatcher of AlriRa.scope.
                    LogUtils.log(context, log)
                }
            }

            saveBtn.apply {
                // The save listener gets every control, including relevantAdsSwitch, but not
                // settingsRef; the folder choice reaches it through the fragment's defaultFolder.
                setOnClickListener(SettingsSaveClickListener(this@SettingsFragment, cheatsSwitch, xKeyCodeSpinner, yKeyCodeSpinner, zKeyCodeSpinner, aKeyCodeSpinner,
                    bKeyCodeSpinner, cKeyCodeSpinner, lKeyCodeSpinner, rKeyCodeSpinner, btnOpSpinner, btnScaleSpinner, autosaveSwitch, hwvideoSwitch,
                    phonesmallvariantSwitch, localSaveSwitch, webglSwitch, useServerSwitch, desktopModeSwitch, debugSwitch, smoothScalingSwitch, vsyncSwitch,
                    frameSkipSwitch, solidFontsSwitch, pathCacheSwitch, prebuiltPathCacheSwitch, windowSizeSpinner, speedUpSpinner, fontScaleSpinner, ruby18Switch,
                    copyTextSwitch, pokefixSwitch, inorifixSwitch, pokeinputSwitch, disableAutotilesSwitch, relevantAdsSwitch))
            }
        }
    }
}
