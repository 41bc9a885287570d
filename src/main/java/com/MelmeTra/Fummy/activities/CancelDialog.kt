/*
 * Cancels whichever dialog is passed in, for use as a dialog button callback.
 */
package com.MelmeTra.Fummy.activities

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Lambda

internal object CancelDialog : Lambda<Unit>(1), (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) { dialog.cancel() }
}
