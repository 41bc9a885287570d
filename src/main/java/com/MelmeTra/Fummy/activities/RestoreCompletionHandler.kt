/*
 * Completion callback passed to the restore job. It reaches the progress dialog and the activity
 * through chooser.restoreDialog.
 */
package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.SettingsLoader
import com.MelmeTra.Fummy.utilities.FileUtils
import com.afollestad.materialdialogs.MaterialDialog

import java.io.File

/**
 * Ends the restore job: backupDir is removed, and after a successful restore the cached game map
 * and settings are dropped so the restored files are read, and the launcher is shown again.
 */
internal class RestoreCompletionHandler(
    val chooser: RestoreFileChooserLambda,
    val backupDir: File
) :
    Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        val restoreDialog = chooser.restoreDialog
        // Removed on every outcome, before anything else.
        FileUtils.deleteDir(backupDir)
        if (cause == null) {
            AlriRa.gameMap = null
            // Reloaded here, off the UI thread, so the launcher opened below reads the restored
            // settings.
            AlriRa.settings = SettingsLoader.load()
        }
        restoreDialog.activity.runOnUiThread {
            restoreDialog.progDialog.dismiss()
            MaterialDialog(restoreDialog.activity.translatedActivity).show {
                title(R.string.restore)
                message(if (cause == null) R.string.restore_success else R.string.restore_failure)
            }
            // Runs only after success, so a failed restore leaves the current screen under the
            // failure message.
            if (cause == null) restoreDialog.activity.navigateToLauncher()
        }
    }
}
