package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.fragments.LauncherFragment

import kotlin.jvm.internal.Ref

class FindLauncherFragment(
    private val activity: MainActivity,
    private val launcherFragment: Ref.ObjectRef<LauncherFragment?>
) {
    /**
     * The loop has no suspension point, so it holds its thread until it returns or throws.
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
            }
        }
    }
}
