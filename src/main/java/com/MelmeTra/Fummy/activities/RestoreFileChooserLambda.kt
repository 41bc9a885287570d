/*
 * Restores app data from a chosen joiback archive. The outer archive is opened with the stored
 * password and unpacked into a backup folder in the cache. Three inner archives from that folder
 * are then unpacked into the cache, internal files and external files directories. The work runs
 * in a coroutine on the IO dispatcher, and RestoreCompletionHandler gets the finished job and the
 * backup folder.
 */
package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.R
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

/**
 * Every entry is checked before anything is written, so an archive holding one entry like "../x"
 * that resolves outside the destination throws and extracts nothing. With extract false it only checks.
 */
private fun ZipFile.extractAllWithin(destination: String, extract: Boolean = true) {
    // Canonical paths resolve "..", so an entry's real location can be compared with the base.
    val base = File(destination).canonicalFile
    for (header in fileHeaders) {
        val target = File(base, header.fileName).canonicalFile
        // The added separator stops a base of /c/backup from matching /c/backup2/x. An entry
        // "../x" under /c/backup resolves to /c/x, which fails the test.
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw ZipException("Entry outside target directory: " + header.fileName)
        }
    }
    if (extract) extractAll(destination)
}

internal class RestoreFileChooserLambda(val restoreDialog: RestoreDialogLambda) :
    Lambda<Unit>(2), (MaterialDialog, File) -> Unit {

    @OptIn(InternalCoroutinesApi::class)
    override fun invoke(dialog: MaterialDialog, file: File) {
        // The chooser also offers directories, and nothing happens when one of them is picked.
        if (file.isFile) {
            restoreDialog.progText.text = restoreDialog.activity.translatedActivity
                .getString(R.string.restoring)
            restoreDialog.progDialog.show()
            // Holds the inner archives between the two extraction stages.
            val backupDir = File(restoreDialog.activity.cacheDir.absolutePath + File.separator + "backup")
            // Unzipping runs off the main thread, so the progress dialog is shown first.
            restoreDialog.activity.coroutineScope.launch(Dispatchers.IO) {
                val zipFile =
                    ZipFile(file, restoreDialog.password)
                if (!backupDir.exists()) backupDir.mkdirs()
                zipFile.extractAllWithin(backupDir.absolutePath)
                val fs = File.separator
                // These archives are opened without a password, unlike the outer one.
                val cacheIn = ZipFile(backupDir.absolutePath + fs + "cache.joiback")
                val ffIn =
                    ZipFile(backupDir.absolutePath + fs + "ff.joiback")
                val effIn =
                    ZipFile(backupDir.absolutePath + fs + "eff.joiback")
                // Each inner archive is restored into its own root: cache, internal files and
                // external files. All three are checked before the first is extracted.
                for ((part, root) in listOf(cacheIn to restoreDialog.activity.cacheDir, ffIn to restoreDialog.activity.filesDir,
                        effIn to restoreDialog.activity.getExternalFilesDir(null)!!)) part.extractAllWithin(root.absolutePath, false)
                // Extraction goes in the order cache, internal files, external files, and a throw
                // stops any stage not yet started.
                cacheIn.extractAllWithin(restoreDialog.activity.cacheDir.absolutePath)
                ffIn.extractAllWithin(restoreDialog.activity.filesDir.absolutePath)
                effIn.extractAllWithin(restoreDialog.activity.getExternalFilesDir(null)!!.absolutePath)
            }.invokeOnCompletion(
                false, true,
                RestoreCompletionHandler(this, backupDir)
            )
        }
    }
}
