/*
 * Completion callback of the backup coroutine: it deletes the staging folder, then reports the
 * outcome on the UI thread.
 */
package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.utilities.FileUtils
import com.afollestad.materialdialogs.MaterialDialog

import net.lingala.zip4j.ZipFile

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * Ends the backup job: the staged inner archives are removed and the result is reported on the UI
 * thread, success when the job completed without a throwable.
 */
class BackupCompletionHandler(
    val activity: MainActivity,
    val backupZip: Ref.ObjectRef<ZipFile?>,
    val progressDialog: MaterialDialog,
    val stageDir: File
) :
    Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        // Runs on the job's thread before the UI post, whether the job succeeded or not.
        FileUtils.deleteDir(stageDir)
        activity.runOnUiThread {
            progressDialog.dismiss()
            // Passes result code 0 for success and 1 for any throwable.
            BackupDialogRunnable(if (cause == null) 0 else 1, this).run()
        }
    }
}
