/*
 * Builds and shows a titled error dialog with one OK button on the context taken from
 * owner.optionsClick, choosing the message resource by kind. As a Runnable, the caller decides
 * when and on which thread it runs.
 */
package com.MelmeTra.Fummy.adapters

import com.MelmeTra.Fummy.R
import com.afollestad.materialdialogs.MaterialDialog

/**
 * kind 0 reports an archive that could not be extracted and kind 1 one that was not found.
 */
class ArchiveErrorDialogRunnable(private val kind: Int, private val owner: ArchiveDialogOwner) : Runnable {
    override fun run() {
        // The two handled branches differ only in the message string resource they pass.
        when (kind) {
            0 -> {
                val dialog = MaterialDialog(owner.optionsClick.ctx)
                dialog.title(R.string.error, null)
                dialog.message(R.string.error_could_not_extract_archive, null, null)
                dialog.positiveButton(R.string.ok)
                dialog.show()
            }
            1 -> {
                val dialog = MaterialDialog(owner.optionsClick.ctx)
                dialog.title(R.string.error, null)
                dialog.message(R.string.error_could_not_find_archive, null, null)
                dialog.positiveButton(R.string.ok)
                dialog.show()
            }
            else -> throw NullPointerException()
        }
    }
}
