/*
 * Confirm button handler for the RGSSA extract dialog: closes the stored dialog first, then passes
 * the context and file to FileUtils.extractRGSSAWithProgress.
 */
package com.MelmeTra.Fummy.utilities

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

import java.io.File

class RgssaExtractConfirmAction(private val dialog: MaterialDialog, private val context: Context, private val file: File) : (MaterialDialog) -> Unit
{
    override fun invoke(p: MaterialDialog)
    {
        dialog.dismiss()
        FileUtils.extractRGSSAWithProgress(context, file)
    }
}
