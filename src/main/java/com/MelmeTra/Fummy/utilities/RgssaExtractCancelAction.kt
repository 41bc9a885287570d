/*
 * Cancel button handler: closes the stored dialog, ignoring the dialog passed to invoke.
 */
package com.MelmeTra.Fummy.utilities

import com.afollestad.materialdialogs.MaterialDialog

class RgssaExtractCancelAction(private val dialog: MaterialDialog) : (MaterialDialog) -> Unit
{
    override fun invoke(p: MaterialDialog)
    {
        dialog.dismiss()
    }
}
