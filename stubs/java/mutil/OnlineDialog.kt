// Stand-in for mutil.OnlineDialog: shows a notice fetched from a URL in a dialog
package mutil

import android.app.Activity
import com.MelmeTra.Fummy.utilities.stringFromUrlAsync
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object OnlineDialog {
    /** The text is fetched off the main thread; an unreachable host or a blank text shows nothing. */
    @JvmStatic
    fun show(activity: Activity, url: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val text = try { stringFromUrlAsync(url) } catch (e: Exception) { "" }
            if (text.isNotBlank() && !activity.isFinishing && !activity.isDestroyed) {
                MaterialDialog(activity).message(text = text).positiveButton(android.R.string.ok).show()
            }
        }
    }
}
