/*
 * Completion callback of a settings load that posts ReloadSettingsTask to the main looper; the
 * task gets this handler and, through it, the listener.
 */
package com.MelmeTra.Fummy.fragments

import android.os.Handler
import android.os.Looper
import com.MelmeTra.Fummy.utilities.LogUtils

/**
 * Defines what happens when the coroutine is terminated.
 */
class ReloadCompletionHandler(val listener: SettingsClickListener): (Throwable?) -> Unit {

    /**
     * Called on whichever thread completes the job. The cause is ignored, so the widgets also
     * refresh after a failed or cancelled load.
     */
    override fun invoke(cause: Throwable?) {
        // Only a failure to build or post the task is logged here. The task itself runs later,
        // outside this try.
        try {
            // run on the UI thread
            Handler(Looper.getMainLooper())
                .post(
                    ReloadSettingsTask(this)
                )
        } catch (e: Exception) {
            LogUtils.log("Can't reload settings.")
        }
    }
}
