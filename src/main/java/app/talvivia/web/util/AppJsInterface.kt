/*
 * Bridges the game's script to the app. Saves are kept as one .sav file per key, links open in
 * another app, and the script can ask to return to the title.
 */
package app.talvivia.web.util

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import app.launcher.util.ExitConfirmListener
import com.MelmeTra.Fummy.activities.TyranoActivity
import com.MelmeTra.Fummy.utilities.LogUtils
import java.io.File

/**
 * The "appJsInterface" object that tyrano_player.js calls. Storage keys are prefixed with keyPrefix
 * and kept as files beside the game when it sits in external storage, otherwise under
 * <externalFilesDir>/<id>, as NwjsApi does.
 */
class AppJsInterface(private val activity: TyranoActivity, private val keyPrefix: String) {
    /**
     * Because this is a getter, the folder is chosen again on every call from folderExists: a
     * savedata folder inside activity.folder, or activity.gamePath itself.
     */
    private val saveDir: File
        get() = if (activity.folderExists) File(activity.folder, "savedata") else File(activity.gamePath)

    @JavascriptInterface
    fun setStorage(key: String, value: String) {
        try {
            // writeText replaces any earlier value for the key. A failure is only logged, so the
            // script sees no error.
            if (!saveDir.exists()) saveDir.mkdirs()
            File(saveDir, "$keyPrefix$key.sav").writeText(value)
        } catch (e: Exception) {
            LogUtils.log("AppJsInterface : " + Log.getStackTraceString(e))
        }
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    @JavascriptInterface
    fun getStorage(key: String): String {
        val file = File(saveDir, "$keyPrefix$key.sav")
        return try {
            if (file.exists()) file.readText() else ""
        } catch (e: Exception) {
            LogUtils.log("AppJsInterface : " + Log.getStackTraceString(e))
            ""
        }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        try {
            // A Uri with no app to view it throws, and that is logged.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            LogUtils.log("AppJsInterface : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun returnToTitle() {
        // JavascriptInterface methods are called off the main thread, so the exit confirmation is
        // posted to the UI thread.
        activity.runOnUiThread(ExitConfirmListener(activity, activity))
    }
}
