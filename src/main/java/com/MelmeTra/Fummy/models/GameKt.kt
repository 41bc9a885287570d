/*
 * Writes a GameMap as JSON to games.json in the app data directory.
 */
@file:JvmName("GameKt")

package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

fun GameMap.save() {
    File(AlriRa.dataDir().absolutePath + GameMap.relativePath)
        .writeText(Json.encodeToString(this))
}

/**
 * The path starts with a slash because it is joined straight onto absolutePath.
 */
val GameMap.Companion.relativePath: String
    get() = "/games.json"
