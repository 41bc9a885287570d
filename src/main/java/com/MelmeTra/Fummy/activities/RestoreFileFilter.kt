/*
 * Accepts directories, so the chooser can browse into them, and files whose extension is exactly
 * joiback.
 */
package com.MelmeTra.Fummy.activities

import java.io.File
import kotlin.jvm.internal.Lambda

internal object RestoreFileFilter : Lambda<Boolean>(1), (File) -> Boolean {
    override fun invoke(file: File) =
        file.isDirectory or file.extension.contentEquals(
            "joiback"
        )
}
