/*
 * Closes the dialog passed to its constructor when invoked, whatever dialog reports the click.
 */
package com.MelmeTra.Fummy.adapters

import com.afollestad.materialdialogs.MaterialDialog

class DismissDialogAlternateAction(private val dialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(clicked: MaterialDialog) {
        dialog.dismiss()
    }
}
