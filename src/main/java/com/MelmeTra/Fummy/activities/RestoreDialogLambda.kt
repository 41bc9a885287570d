/*
 * Turns a dialog callback into a second dialog that shows a file chooser limited by
 * RestoreFileFilter. The chosen file goes to RestoreFileChooserLambda, which reads the activity,
 * progress views and password kept in this object.
 */
package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Lambda
import net.lingala.zip4j.model.ZipParameters

internal class RestoreDialogLambda(
    val activity: MainActivity,
    val progText: AppCompatTextView,
    val progDialog: MaterialDialog,
    val password: CharArray,
    val zParams: ZipParameters,
    val zParamsE: ZipParameters
) :
    Lambda<Unit>(1), (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        // The dialog passed in is left as it is, and a new dialog is built and shown.
        MaterialDialog(activity.translatedActivity).apply {
            title(R.string.restore)
            message(R.string.restore_msg)
            fileChooser(
                activity,
                filter = RestoreFileFilter,
                selection = RestoreFileChooserLambda(this@RestoreDialogLambda)
            )
        }.show()
    }
}
