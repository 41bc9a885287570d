/*
 * Handles a tap on a game row. It logs the launch, then on an IO coroutine builds a launch intent
 * for the game and starts it from the view's context. If building or starting fails, the error and
 * its stack trace are logged and an unsupported-type dialog is shown on the main thread.
 */
package com.MelmeTra.Fummy.adapters

import android.util.Log
import android.view.View
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.MelmeTra.Fummy.utilities.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameClickListener(private val game: Game) : View.OnClickListener {
    override fun onClick(view: View) {
        LogUtils.log("Launcher : Launching " + game.title)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val launchIntent = LauncherUtils.createLaunchIntent(view.context, game)
                view.context.startActivity(launchIntent)
            } catch (e: Exception) {
                LogUtils.log("Launcher : Unknown game type.")
                LogUtils.log(Log.getStackTraceString(e))
                withContext(Dispatchers.Main) {
                    LauncherUtils.showUnsupportedDialog(view.context, game.type)
                }
            }
        }
    }
}
