package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.fragments.LauncherFragment

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.yield

class FindLauncherFragment(
    private val activity: MainActivity,
    private val launcherFragment: Ref.ObjectRef<LauncherFragment?>
) {
    /**
     * The loop yields its thread between polls, so the navigation it waits for can run.
     */
    suspend fun find() {
        // Poll until the navigation host shows the launcher fragment
        while (true) {
            if (launcherFragment.element != null) {
                return
            } else {
                // A current fragment that is not a LauncherFragment throws ClassCastException and
                // ends the search; null keeps polling.
                launcherFragment.element =
                    activity.getCurrentNavigationFragment(
                        activity.supportFragmentManager
                    ) as LauncherFragment?
                if (launcherFragment.element == null) yield()
            }
        }
    }
}
