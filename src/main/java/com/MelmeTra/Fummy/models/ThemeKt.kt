/*
 * Writes a Theme as JSON to the file named by relativePath under AlriRa.configurationDir;
 * ThemeLoader reads that same path back.
 */
@file:JvmName("ThemeKt")

package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

fun Theme.save() {
    val themeFile = File(
        AlriRa.configurationDir.absolutePath +
            Theme.relativePath
    )
    themeFile.writeText(Json.encodeToString(this))
}

val Theme.Companion.relativePath get() = "/theme.json"
