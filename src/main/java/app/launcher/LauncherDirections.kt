/*
 * Builds argument-free navigation directions for the global action that opens the launcher
 * fragment.
 */
package app.launcher

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.iKelvin.R

class LauncherDirections {
    companion object {
        fun actionGlobalLauncherFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_launcherFragment)
    }
}
