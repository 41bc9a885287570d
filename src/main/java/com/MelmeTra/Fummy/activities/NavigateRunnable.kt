/*
 * Runs one of NavigateHandler's UI-thread steps, picked by type. Any other type throws
 * NullPointerException.
 */
package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.fragments.LauncherFragment

import app.launcher.LauncherDirections

// type 0 passes the uri to the shown launcher, 1 navigates to the launcher
class NavigateRunnable(
    private val type: Int,
    private val handler: NavigateHandler
) : Runnable {
    override fun run() {
        when (type) {
            // This cast runs later than NavigateHandler's type check, so it throws if the ref
            // changed in between.
            0 -> (handler.fragment.element as LauncherFragment).showAddGameDialogWithIntent(
                handler.uri
            )
            1 -> handler.activity.navController.navigate(
                LauncherDirections.actionGlobalLauncherFragment()
            )
            else -> throw NullPointerException()
        }
    }
}
