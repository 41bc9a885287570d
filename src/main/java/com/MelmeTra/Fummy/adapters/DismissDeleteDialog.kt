/*
 * Dialog button callback that simply closes the dialog which was clicked.
 */
package com.MelmeTra.Fummy.adapters

import com.afollestad.materialdialogs.MaterialDialog

class DismissDeleteDialog : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
