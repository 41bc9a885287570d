/*
 * Stores settings as seven groups of key-to-PrimitiveData maps and reads them through typed
 * lookups that fall back to a default. It writes the whole object as JSON to settings.json in
 * AlriRa.dataDir().
 */
package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

@Serializable
data class Settings(
    val app: MutableMap<String, PrimitiveData>,
    val gamepad: MutableMap<String, PrimitiveData>,
    val renpy: MutableMap<String, PrimitiveData>,
    val html: MutableMap<String, PrimitiveData>,
    val rpg: MutableMap<String, PrimitiveData>,
    val essentials: MutableMap<String, PrimitiveData>,
    val others: MutableMap<String, PrimitiveData>
) {
    /**
     * Empty so that relativePath can be declared as an extension on Settings.Companion.
     */
    companion object
}

/**
 * Returns defaultValue if the key is absent or if reading the int throws; the getBoolean and
 * getString lookups below follow the same pattern.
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

/**
 * These wrappers have the same JVM signatures as the extensions above, so JvmName is what keeps
 * them from clashing.
 */
@JvmName("getIntOf") fun getInt(map: Map<String, PrimitiveData>, key: String, defaultValue: Int) = map.getInt(key, defaultValue)
@JvmName("getBooleanOf") fun getBoolean(map: Map<String, PrimitiveData>, key: String, defaultValue: Boolean) = map.getBoolean(key, defaultValue)
@JvmName("getStringOf") fun getString(map: Map<String, PrimitiveData>, key: String, defaultValue: String) = map.getString(key, defaultValue)

val Settings.Companion.relativePath: String
    get() = "/settings.json"

fun Settings.save() {
    // relativePath starts with a slash, so plain concatenation puts the file inside the data
    // directory.
    val file = File(AlriRa.dataDir().absolutePath + Settings.relativePath)
    // writeText replaces any existing file with the JSON from the default Json configuration.
    file.writeText(Json.encodeToString(Json.serializersModule.serializer<Settings>(), this))
}
