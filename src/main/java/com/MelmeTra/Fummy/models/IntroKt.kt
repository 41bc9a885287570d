/*
 * Writes an Intro as JSON to intro.json in the app data directory, replacing any earlier contents.
 */
@file:JvmName("IntroKt")

package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun Intro.save() {
    val file = File(AlriRa.dataDir().absolutePath + Intro.relativePath)
    file.writeText(Json.encodeToString(this))
}

/**
 * The path is appended to the directory's absolute path, so it needs its leading slash.
 */
val Intro.Companion.relativePath: String
    get() = "/intro.json"
