/*
 * On a click, loads settings in a coroutine on the IO dispatcher and hands the result to
 * ReloadSettingsTask through a completion handler. loadDefault is given the shared settingsRef in
 * the background. When the job ends, ReloadCompletionHandler receives this listener and posts the
 * task that reads settingsRef.element and updates the widgets. The reference is thus written
 * inside the job and read only after it has completed.
 */
package com.MelmeTra.Fummy.fragments

import android.view.View
import com.MelmeTra.Fummy.models.Settings
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Holds every widget ReloadSettingsTask writes, plus settingsRef, the shared holder whose element
 * that task reads once the job has ended.
 */
class SettingsClickListener(val fragment: SettingsFragment,
                            val settingsRef: Ref.ObjectRef<Settings>,
                            val followSystemThemeSwitch: SwitchMaterial,
                            val enableCheatsSwitch: SwitchMaterial,
                            val localSaveSwitch: SwitchMaterial,
                            val webGLSwitch: SwitchMaterial,
                            val useServerSwitch: SwitchMaterial,
                            val desktopModeSwitch: SwitchMaterial,
                            val autosaveSwitch: SwitchMaterial,
                            val hwvideoSwitch: SwitchMaterial,
                            val phonesmallvariantSwitch: SwitchMaterial,
                            val useRuby18Switch: SwitchMaterial,
                            val copyTextSwitch: SwitchMaterial,
                            val smoothScalingSwitch: SwitchMaterial,
                            val vsyncSwitch: SwitchMaterial,
                            val frameSkipSwitch: SwitchMaterial,
                            val solidFontsSwitch: SwitchMaterial,
                            val pathCacheSwitch: SwitchMaterial,
                            val prebuiltPathCacheSwitch: SwitchMaterial,
                            val debugSwitch: SwitchMaterial,
                            val windowSizeSpinner: MaterialSpinner,
                            val speedUpSpinner: MaterialSpinner,
                            val fontScaleSpinner: MaterialSpinner,
                            val pokefixSwitch: SwitchMaterial,
                            val inorifixSwitch: SwitchMaterial,
                            val pokeinputSwitch: SwitchMaterial,
                            val disableautotilesSwitch: SwitchMaterial,
                            val xSpinner: MaterialSpinner,
                            val ySpinner: MaterialSpinner,
                            val zSpinner: MaterialSpinner,
                            val aSpinner: MaterialSpinner,
                            val bSpinner: MaterialSpinner,
                            val cSpinner: MaterialSpinner,
                            val lSpinner: MaterialSpinner,
                            val rSpinner: MaterialSpinner,
                            val btnOpacitySpinner: MaterialSpinner,
                            val btnScaleSpinner: MaterialSpinner
) : View.OnClickListener {

    // The clicked view is not used, so one instance can serve any view that should trigger a
    // reload. Each click starts its own job, and each job finishes with its own handler.
    override fun onClick(widget: View?) {
        // Dispatchers.IO keeps loadDefault off the main thread; no widget is touched here, only in
        // the task run later.
        val job: Job = CoroutineScope(Dispatchers.IO).launch {
            fragment.loadDefault(settingsRef)
        }

        // invokeOnCompletion fires whether the job completes normally, fails or is cancelled, so
        // the handler runs even when loadDefault throws. Registering after launch still works,
        // because a handler added to an already finished job is invoked immediately.
        job.invokeOnCompletion(ReloadCompletionHandler(this))
    }
}
