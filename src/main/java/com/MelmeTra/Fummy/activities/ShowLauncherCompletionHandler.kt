/*
 * Completion callback that hands itself to ShowLauncherRunnable, so the runnable can reach
 * navigateHandler and the launcherFragment reference shared with the job.
 */
package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.fragments.LauncherFragment

import kotlin.jvm.internal.Ref

class ShowLauncherCompletionHandler(
    val navigateHandler: NavigateHandler,
    val launcherFragment: Ref.ObjectRef<LauncherFragment?>
) :
    Function1<Throwable?, Unit> {
    /**
     * Runs on any completion, normal or failed; the throwable is ignored and the UI work is posted
     * to the main thread.
     */
    override fun invoke(cause: Throwable?) {
        navigateHandler.activity.runOnUiThread(ShowLauncherRunnable(this))
    }
}
