/*
 * Accepts only directories, so a chooser lists folders and no files.
 */
package com.MelmeTra.Fummy.adapters

import java.io.File

internal object ExportDialogFileFilter : Function1<File, Boolean> {
   override fun invoke(file: File): Boolean = file.isDirectory
}
