/*
 * Serves as a coroutine completion handler that delivers a uri to the launcher screen. If the
 * launcher is already showing, the uri goes straight to it. Otherwise it navigates there, polls
 * for the fragment, and lets ShowLauncherCompletionHandler hand the uri over.
 */
package com.MelmeTra.Fummy.activities

import android.net.Uri

import androidx.fragment.app.Fragment

import com.MelmeTra.Fummy.fragments.LauncherFragment

import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

class NavigateHandler(
    val activity: MainActivity,
    val fragment: Ref.ObjectRef<Fragment?>,
    val uri: Uri
) :
    Function1<Throwable?, Unit> {
    /**
     * The cause is ignored, so completion and failure are handled the same way.
     */
    override fun invoke(cause: Throwable?) {
        if (fragment.element is LauncherFragment) {
            activity.runOnUiThread(NavigateRunnable(0, this))
        } else {
            // Navigate to the launcher first, then wait for it before handing over the uri
            activity.runOnUiThread(NavigateRunnable(1, this))
            // The polling coroutine fills this ref, and the completion handler reads it.
            val launcherFragment: Ref.ObjectRef<LauncherFragment?> = Ref.ObjectRef()
            activity.coroutineScope.launch {
                FindLauncherFragment(activity, launcherFragment).find()
            }.invokeOnCompletion(ShowLauncherCompletionHandler(
                this,
                launcherFragment
            ))
        }
    }
}
