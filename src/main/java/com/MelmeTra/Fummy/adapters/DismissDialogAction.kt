/*
 * Button callback closing the dialog given at construction, not the clicked one.
 */
package com.MelmeTra.Fummy.adapters

import com.afollestad.materialdialogs.MaterialDialog

class DismissDialogAction(private val dialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(clicked: MaterialDialog) {
        dialog.dismiss()
    }
}
