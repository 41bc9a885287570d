/*
 * Accepts directories, so the chooser can browse them, and files with the exact extension rga.
 */
package com.MelmeTra.Fummy.activities

import java.io.File
import kotlin.jvm.internal.Lambda

internal object RgaFileFilter : Lambda<Boolean>(1), (File) -> Boolean {
    override fun invoke(file: File) = file.isDirectory || file.extension.contentEquals("rga")
}
