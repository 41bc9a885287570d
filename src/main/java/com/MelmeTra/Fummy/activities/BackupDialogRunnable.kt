package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.R
import com.afollestad.materialdialogs.MaterialDialog

// type 0 reports a successful backup, 1 a failed one
class BackupDialogRunnable(
    private val type: Int,
    private val handler: BackupCompletionHandler
) : Runnable {
    override fun run() {
        when(type) {
            // The success text includes the backup zip's absolute path; the !! throws if `backupZip`
            // holds null.
            0 -> MaterialDialog(handler.activity.translatedActivity).show {
                title(R.string.backup)
                message(
                    text = handler.activity.translatedActivity.getString(
                        R.string.backup_success,
                        handler.backupZip.element!!.file.absolutePath
                    )
                )
            }
            // The failure dialog shows a fixed message with no path; any type other than 0 or 1
            // throws NullPointerException.
            1 -> MaterialDialog(handler.activity.translatedActivity).show {
                title(R.string.backup)
                message(R.string.backup_failure)
            }
            else -> throw NullPointerException()
        }
    }
}
