package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

@Serializable
data class Settings(
    val app: Map<String, PrimitiveData>,
    val gamepad: Map<String, PrimitiveData>,
    val renpy: Map<String, PrimitiveData>,
    val html: Map<String, PrimitiveData>,
    val rpg: Map<String, PrimitiveData>,
    val essentials: Map<String, PrimitiveData>,
    val others: Map<String, PrimitiveData>
) {
    /**
     * Empty companion exists so relativePath can be declared as Settings.relativePath.
     */
    companion object
}

/**
 * A missing key, a null from the accessor, or any exception thrown while reading falls back to
 * defaultValue.
 */
fun Map<String, PrimitiveData>.getInt(key: String, defaultValue: Int) = runCatching {
    get(key)?.int ?: defaultValue
}.getOrDefault(defaultValue)

fun Map<String, PrimitiveData>.getBoolean(key: String, defaultValue: Boolean) = runCatching {
    get(key)?.boolean ?: defaultValue
}.getOrDefault(defaultValue)

fun Map<String, PrimitiveData>.getString(key: String, defaultValue: String) = runCatching {
    get(key)?.string ?: defaultValue
}.getOrDefault(defaultValue)

val Settings.Companion.relativePath: String
    get() = "/settings.json"

fun Settings.save() {
    val f = File(AlriRa.dataDirectory.absolutePath + Settings.relativePath)
    val str = Json.encodeToString(Json.serializersModule.serializer<Settings>(), this)
    // writeText replaces any existing file contents entirely.
    f.writeText(str)
}
