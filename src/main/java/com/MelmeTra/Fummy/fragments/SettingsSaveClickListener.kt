/*
 * Gathers the state of every settings widget into a new Settings object when the save button is
 * clicked, then stores it and reports the outcome with a snackbar. The constructor takes the
 * fragment plus each switch and spinner, and onClick reads them all inside one coroutine on the IO
 * dispatcher. Switches become booleans, and most spinners become the text of their selected item.
 * The eight button spinners become Android key codes, and opacity and scale become integers. The
 * gamepad, renpy, html and essentials groups are rebuilt from scratch, so stored keys not set here
 * are dropped, and the last group is always saved as an empty map.
 */
package com.MelmeTra.Fummy.fragments

import android.view.KeyEvent
import android.view.View
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.models.PrimitiveData
import com.MelmeTra.Fummy.models.Settings
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.models.toPrimativeData
import com.MelmeTra.Fummy.utilities.generateStringAndSave
import com.MelmeTra.Fummy.utilities.LogUtils
import com.MelmeTra.Fummy.utilities.saveString
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The listener keeps references to the widgets rather than their values, so what gets saved is
 * whatever the widgets show at the moment of the click.
 */
class SettingsSaveClickListener(
	private val fragment: SettingsFragment,
	private val enableCheatsSwitch: SwitchMaterial,
	private val xSpinner: MaterialSpinner,
	private val ySpinner: MaterialSpinner,
	private val zSpinner: MaterialSpinner,
	private val aSpinner: MaterialSpinner,
	private val bSpinner: MaterialSpinner,
	private val cSpinner: MaterialSpinner,
	private val lSpinner: MaterialSpinner,
	private val rSpinner: MaterialSpinner,
	private val btnOpacitySpinner: MaterialSpinner,
	private val btnScaleSpinner: MaterialSpinner,
	private val autosaveSwitch: SwitchMaterial,
	private val hwvideoSwitch: SwitchMaterial,
	private val phonesmallvariantSwitch: SwitchMaterial,
	private val localSaveSwitch: SwitchMaterial,
	private val webGLSwitch: SwitchMaterial,
	private val useServerSwitch: SwitchMaterial,
	private val desktopModeSwitch: SwitchMaterial,
	private val debugSwitch: SwitchMaterial,
	private val smoothScalingSwitch: SwitchMaterial,
	private val vsyncSwitch: SwitchMaterial,
	private val frameSkipSwitch: SwitchMaterial,
	private val solidFontsSwitch: SwitchMaterial,
	private val pathCacheSwitch: SwitchMaterial,
	private val prebuiltPathCacheSwitch: SwitchMaterial,
	private val windowSizeSpinner: MaterialSpinner,
	private val speedUpSpinner: MaterialSpinner,
	private val fontScaleSpinner: MaterialSpinner,
	private val useRuby18Switch: SwitchMaterial,
	private val copyTextSwitch: SwitchMaterial,
	private val pokefixSwitch: SwitchMaterial,
	private val inorifixSwitch: SwitchMaterial,
	private val pokeinputSwitch: SwitchMaterial,
	private val disableautotilesSwitch: SwitchMaterial,
	private val relevantAdsSwitch: SwitchMaterial
) : View.OnClickListener
{

	// This returns at once and the work runs asynchronously, so the snackbar appears after the
	// listener has already returned.
	override fun onClick(view: View)
	{
		// Each click launches a separate coroutine in a new scope on the IO dispatcher, which
		// keeps the map building and saving off the main thread.
		CoroutineScope(Dispatchers.IO).launch {
			// Everything sits in one try, so a single bad widget value aborts the whole save
			// rather than storing a partial result.
			try {
				// The seven maps are passed by position: app, gamepad, renpy, html, rpg,
				// essentials, then others. Reordering these blocks sends values to the wrong group.
				// app and rpg start from the stored maps, so followsystemtheme and customFont,
				// which have no widget here, are kept.
				val settings = Settings(
	    				AlriRa.settings.app.toMutableMap().also { app ->
	    					app["defFolder"] = fragment.defaultFolder.toPrimativeData()
	    					app["cheats"] = enableCheatsSwitch.isChecked.toPrimativeData()
	    				},

	    				mutableMapOf<String, PrimitiveData>().also { gamepad ->
	    					gamepad["xKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${xSpinner.getItems<String>()[xSpinner.selectedIndex]}").toPrimativeData()
	    					// Each key mapping prefixes the selected item with KEYCODE_, so an
	    					// item such as BUTTON_A resolves to KeyEvent.KEYCODE_BUTTON_A, which
	    					// is 96. A name that Android does not know yields KEYCODE_UNKNOWN,
	    					// which is 0, without throwing.
	    					gamepad["yKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${ySpinner.getItems<String>()[ySpinner.selectedIndex]}").toPrimativeData()
	    					gamepad["zKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${zSpinner.getItems<String>()[zSpinner.selectedIndex]}").toPrimativeData()
	    					gamepad["aKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${aSpinner.getItems<String>()[aSpinner.selectedIndex]}").toPrimativeData()
	    					gamepad["bKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${bSpinner.getItems<String>()[bSpinner.selectedIndex]}").toPrimativeData()
	    					gamepad["cKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${cSpinner.getItems<String>()[cSpinner.selectedIndex]}").toPrimativeData()
	    					gamepad["lKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${lSpinner.getItems<String>()[lSpinner.selectedIndex]}").toPrimativeData()
	    					gamepad["rKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_${rSpinner.getItems<String>()[rSpinner.selectedIndex]}").toPrimativeData()
	    					// Opacity and scale are parsed to Int. A non-numeric item throws
	    					// NumberFormatException, which the catch below handles: nothing is
	    					// saved and an error snackbar appears.
	    					gamepad["btnOpacity"] = btnOpacitySpinner.getItems<String>()[btnOpacitySpinner.selectedIndex].toInt().toPrimativeData()
	    					gamepad["btnScale"] = btnScaleSpinner.getItems<String>()[btnScaleSpinner.selectedIndex].toInt().toPrimativeData()
	    				},

	    				mutableMapOf<String, PrimitiveData>().also { renpy ->
	    					renpy["renpy_autosave"] = autosaveSwitch.isChecked.toPrimativeData()
	    					renpy["renpy_hw_video"] = hwvideoSwitch.isChecked.toPrimativeData()
	    					renpy["renpy_phonesmallvariant"] = phonesmallvariantSwitch.isChecked.toPrimativeData()
	    				},

	    				mutableMapOf<String, PrimitiveData>().also { html ->
	    					html["uselocalsaves"] = localSaveSwitch.isChecked.toPrimativeData()
	    					html["webgl"] = webGLSwitch.isChecked.toPrimativeData()
	    					html["useServer"] = useServerSwitch.isChecked.toPrimativeData()
	    					html["desktopMode"] = desktopModeSwitch.isChecked.toPrimativeData()
	    				},

	    				AlriRa.settings.rpg.toMutableMap().also { rpg ->
	    					rpg["debug"] = debugSwitch.isChecked.toPrimativeData()
	    					rpg["smoothScaling"] = smoothScalingSwitch.isChecked.toPrimativeData()
	    					rpg["vsync"] = vsyncSwitch.isChecked.toPrimativeData()
	    					rpg["frameSkip"] = frameSkipSwitch.isChecked.toPrimativeData()
	    					rpg["solidFonts"] = solidFontsSwitch.isChecked.toPrimativeData()
	    					rpg["pathCache"] = pathCacheSwitch.isChecked.toPrimativeData()
	    					rpg["prebuiltPathCache"] = prebuiltPathCacheSwitch.isChecked.toPrimativeData()
	    					// Unlike opacity and scale, these three spinner values are stored as
	    					// the raw item text without parsing, so no number format is enforced
	    					// here.
	    					rpg["windowSize"] = windowSizeSpinner.getItems<String>()[windowSizeSpinner.selectedIndex].toPrimativeData()
	    					rpg["speedUp"] = speedUpSpinner.getItems<String>()[speedUpSpinner.selectedIndex].toPrimativeData()
	    					rpg["fontScale"] = fontScaleSpinner.getItems<String>()[fontScaleSpinner.selectedIndex].toPrimativeData()
	    					rpg["useRuby18"] = useRuby18Switch.isChecked.toPrimativeData()
	    					rpg["copyText"] = copyTextSwitch.isChecked.toPrimativeData()
	    				},

	    				mutableMapOf<String, PrimitiveData>().also { essentials ->
	    					essentials["pokefix"] = pokefixSwitch.isChecked.toPrimativeData()
	    					essentials["inorifix"] = inorifixSwitch.isChecked.toPrimativeData()
	    					essentials["pokeinput"] = pokeinputSwitch.isChecked.toPrimativeData()
	    					essentials["disableautotiles"] = disableautotilesSwitch.isChecked.toPrimativeData()
	    				},

	    				mutableMapOf()
	    			)
				// The in-memory settings are replaced before save runs, so if save or a later step
				// throws, AlriRa.settings already holds the new values even though the error
				// snackbar is shown.
				AlriRa.settings = settings
				settings.save()
				// The ads choice is kept outside Settings: when checked, the work goes to
				// generateStringAndSave, and when unchecked, the literal "0" is passed to
				// saveString.
				if (relevantAdsSwitch.isChecked) {
					generateStringAndSave()
				} else {
					saveString("0")
				}
				// Showing a Snackbar is a view operation, so the coroutine switches back to the
				// main dispatcher first.
				withContext(Dispatchers.Main) {
					// requireActivity throws if the fragment is no longer attached, and that
					// exception lands in the catch below.
					Snackbar.make(
						(fragment.requireActivity() as MainActivity).window.decorView,
						fragment.getString(R.string.settings_saved),
						Snackbar.LENGTH_SHORT
					).show()
				}
			} catch (e: Exception) {
				// Any failure, including the MainActivity cast, is logged and shown as an error.
				LogUtils.log("Launcher : ${e.message}")
				withContext(Dispatchers.Main) {
					// Here the activity is read null-safely, so a fragment that is detached by now
					// shows no snackbar instead of throwing again. Unlike the success path, this
					// one works with any activity type, not only MainActivity.
					fragment.activity?.let { Snackbar.make(it.window.decorView, it.getString(R.string.error), Snackbar.LENGTH_SHORT).show() }
				}
			}
		}
	}
}
