/*
 * Copies a loaded Settings object onto the settings screen's switches and spinners. The task
 * reaches everything through handler.listener: it reads settingsRef.element once, then walks the
 * app, HTML5, Ren'Py, RPG Maker, Essentials and gamepad sections in turn. Each switch's checked
 * state comes from getBoolean, and each spinner's selected index comes from getString or getInt.
 * Every lookup gets a third argument that is either a literal or a field of the fragment, so
 * results can depend on the fragment's state as well as on the loaded settings. The reference must
 * already hold the loaded value when run starts.
 */
package com.MelmeTra.Fummy.fragments

import android.view.KeyEvent
import com.MelmeTra.Fummy.models.Settings
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.models.getInt
import com.MelmeTra.Fummy.models.getString

/**
 * Keeps only the completion handler; widgets, the fragment and the settings reference are all read
 * through handler.listener when run executes, not captured at construction.
 */
class ReloadSettingsTask(private val handler: ReloadCompletionHandler): Runnable {
    /**
     * Throws if element is null; nothing here catches it, and ReloadCompletionHandler's try only
     * covers posting this task.
     */
    override fun run() {
        // run on the UI thread
        val settings: Settings = handler.listener.settingsRef.element
        // App settings
        handler.listener.fragment.followSystemTheme =
            getBoolean(
                settings.app,
                "followsystemtheme",
                false
            )
        // followsystemtheme is the one value written back to the fragment; the switch then mirrors
        // that field, so fragment and widget agree after the reload. Swapping these two statements
        // would show the fragment's previous value instead.
        handler.listener.followSystemThemeSwitch.isChecked = handler.listener.fragment.followSystemTheme
        // Here the fragment's current cheats field is the third argument, so this switch depends
        // on fragment state; the same pattern recurs for webgl, useRuby18, smoothScaling, vsync,
        // pathCache, prebuiltPathCache, the three spinners below, and pokefix, inorifix and
        // disableautotiles.
        handler.listener.enableCheatsSwitch.isChecked =
            getBoolean(
                settings.app,
                "cheats",
                handler.listener.fragment.cheats
            )
        // HTML5 settings
        handler.listener.localSaveSwitch.isChecked =
            getBoolean(
                settings.html,
                "uselocalsaves",
                true
            )
        handler.listener.webGLSwitch.isChecked =
            getBoolean(
                settings.html,
                "webgl",
                handler.listener.fragment.webgl
            )
        // useServer and desktopMode pass a fixed false, independent of anything the fragment
        // holds.
        handler.listener.useServerSwitch.isChecked =
            getBoolean(
                settings.html,
                "useServer",
                false
            )
        handler.listener.desktopModeSwitch.isChecked =
            getBoolean(
                settings.html,
                "desktopMode",
                false
            )
        // Ren'Py settings
        handler.listener.autosaveSwitch.isChecked =
            getBoolean(
                settings.renpy,
                "renpy_autosave",
                false
            )
        handler.listener.hwvideoSwitch.isChecked =
            getBoolean(
                settings.renpy,
                "renpy_hw_video",
                false
            )
        // phonesmallvariant is one of two switches here given a literal true, the other being
        // uselocalsaves.
        handler.listener.phonesmallvariantSwitch.isChecked =
            getBoolean(
                settings.renpy,
                "renpy_phonesmallvariant",
                true
            )
        // RPG Maker settings
        handler.listener.useRuby18Switch.isChecked =
            getBoolean(
                settings.rpg,
                "useRuby18",
                handler.listener.fragment.useRuby18
            )
        handler.listener.copyTextSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "copyText",
                false
            )
        handler.listener.smoothScalingSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "smoothScaling",
                handler.listener.fragment.smoothScaling
            )
        handler.listener.vsyncSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "vsync",
                handler.listener.fragment.vsync
            )
        handler.listener.frameSkipSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "frameSkip",
                false
            )
        handler.listener.solidFontsSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "solidFonts",
                false
            )
        handler.listener.pathCacheSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "pathCache",
                handler.listener.fragment.pathCache
            )
        handler.listener.prebuiltPathCacheSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "prebuiltPathCache",
                handler.listener.fragment.prebuiltPathCache
            )
        handler.listener.debugSwitch.isChecked =
            getBoolean(
                settings.rpg,
                "debug",
                false
            )
        // indexOf compares the looked-up string against the spinner's items and yields -1 when
        // none is equal; with items ["a", "b"] and a stored "c", the value assigned is -1. The
        // same matching applies to every spinner below.
        handler.listener.windowSizeSpinner.selectedIndex =
            handler.listener.windowSizeSpinner.getItems<String>().indexOf(
                getString(settings.rpg, "windowSize", handler.listener.fragment.windowSize)
            )
        handler.listener.speedUpSpinner.selectedIndex =
            handler.listener.speedUpSpinner.getItems<String>().indexOf(
                getString(settings.rpg, "speedUp", handler.listener.fragment.speedUp)
            )
        handler.listener.fontScaleSpinner.selectedIndex =
            handler.listener.fontScaleSpinner.getItems<String>().indexOf(
                getString(settings.rpg, "fontScale", handler.listener.fragment.fontScale)
            )
        // Essentials settings
        handler.listener.pokefixSwitch.isChecked =
            getBoolean(
                settings.essentials,
                "pokefix",
                handler.listener.fragment.pokefix
            )
        handler.listener.inorifixSwitch.isChecked =
            getBoolean(
                settings.essentials,
                "inorifix",
                handler.listener.fragment.inorifix
            )
        handler.listener.pokeinputSwitch.isChecked =
            getBoolean(
                settings.essentials,
                "pokeinput",
                false
            )
        // The key is the lowercase "disableautotiles" while the fragment field is
        // disableAutotiles; the lookup uses the key exactly as written.
        handler.listener.disableautotilesSwitch.isChecked =
            getBoolean(
                settings.essentials,
                "disableautotiles",
                handler.listener.fragment.disableAutotiles
            )
        // Gamepad settings
        handler.listener.xSpinner.selectedIndex =
            handler.listener.xSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "xKeyCode", KeyEvent.KEYCODE_Z)
                ).removePrefix("KEYCODE_")
            )
        // Gamepad bindings are stored as int key codes. keyCodeToString gives names such as
        // "KEYCODE_CTRL_LEFT", and dropping the prefix leaves "CTRL_LEFT", which must equal a
        // spinner item. A code with no known name comes back as its number, which the prefix
        // removal leaves unchanged.
        handler.listener.ySpinner.selectedIndex =
            handler.listener.ySpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "yKeyCode", KeyEvent.KEYCODE_CTRL_LEFT)
                ).removePrefix("KEYCODE_")
            )
        handler.listener.zSpinner.selectedIndex =
            handler.listener.zSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "zKeyCode", KeyEvent.KEYCODE_Q)
                ).removePrefix("KEYCODE_")
            )
        handler.listener.aSpinner.selectedIndex =
            handler.listener.aSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "aKeyCode", KeyEvent.KEYCODE_X)
                ).removePrefix("KEYCODE_")
            )
        handler.listener.bSpinner.selectedIndex =
            handler.listener.bSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "bKeyCode", KeyEvent.KEYCODE_SHIFT_LEFT)
                ).removePrefix("KEYCODE_")
            )
        handler.listener.cSpinner.selectedIndex =
            handler.listener.cSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "cKeyCode", KeyEvent.KEYCODE_R)
                ).removePrefix("KEYCODE_")
            )
        handler.listener.lSpinner.selectedIndex =
            handler.listener.lSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "lKeyCode", KeyEvent.KEYCODE_ENTER)
                ).removePrefix("KEYCODE_")
            )
        handler.listener.rSpinner.selectedIndex =
            handler.listener.rSpinner.getItems<String>().indexOf(
                KeyEvent.keyCodeToString(
                    getInt(settings.gamepad, "rKeyCode", KeyEvent.KEYCODE_ESCAPE)
                ).removePrefix("KEYCODE_")
            )
        // Opacity and scale are ints matched through their decimal text, so the default 50 selects
        // the item "50" only if the spinner lists it in exactly that form.
        handler.listener.btnOpacitySpinner.selectedIndex =
            handler.listener.btnOpacitySpinner.getItems<String>().indexOf(
                getInt(settings.gamepad, "btnOpacity", 50).toString()
            )
        handler.listener.btnScaleSpinner.selectedIndex =
            handler.listener.btnScaleSpinner.getItems<String>().indexOf(
                getInt(settings.gamepad, "btnScale", 100).toString()
            )
    }
}
