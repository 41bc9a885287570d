/*
 * Accepts directories, and files whose extension is exactly rga, matched case-sensitively.
 */
package com.MelmeTra.Fummy.adapters

import java.io.File

object PatchFileFilter : Function1<File, Boolean> {
    override fun invoke(file: File): Boolean {
        return (file.extension.contentEquals("rga") || file.isDirectory)
    }
}
