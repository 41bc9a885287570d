/*
 * Asks for confirmation, in a dialog shown on dialogActivity, before going back to the title; OK
 * finishes activity and restarts it with its own intent, and Cancel only closes the dialog.
 */
package app.launcher.util

import androidx.appcompat.app.AlertDialog
import com.MelmeTra.Fummy.activities.TyranoActivity

class ExitConfirmListener(private val activity: TyranoActivity, private val dialogActivity: TyranoActivity) : Runnable {
    override fun run() {
        val dialogBuilder = AlertDialog.Builder(dialogActivity)
        dialogBuilder.setTitle("Confirmation")
        dialogBuilder.setMessage("I will return to the title. Are you sure? If not saved, the state will be discarded.")
        dialogBuilder.setPositiveButton("OK") { dialog, which ->
            activity.finish()
            activity.startActivity(activity.intent)
        }
        dialogBuilder.setNegativeButton("Cancel", null)
        dialogBuilder.show()
    }
}
