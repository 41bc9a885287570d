/*
 * Dismisses a MaterialDialog, usable wherever a function of a dialog is expected.
 */
package com.MelmeTra.Fummy.utilities

import com.afollestad.materialdialogs.MaterialDialog

object AndroidRDialogDismiss : (MaterialDialog) -> Unit
{
    override fun invoke(dialog: MaterialDialog)
    {
        dialog.dismiss()
    }
}
